/*
 * Plain holder that pairs an installed app's label and package name with a slot position and an
 * icon. The position and icon can be replaced after creation, while the name and package cannot.
 */
package assistant.android.batman.assistanttouch.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app kept in a favourites slot at position.
 */
public class SecuredApp {

    private String appName;
    private String packageName;
    private int position;
    private Drawable icon;

    public SecuredApp(String appName, String packageName, int position, Drawable icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.position = position;
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * OptionsAdapter shows this drawable in the cell of a type 2 item.
     */
    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
