/*
 * Value object for one menu cell, built through the nested Builder. The Builder's constructor
 * fixes the label, visibility, type and action, and its optional setters add position, stage,
 * icon, database id and app. After building, only the name, position, stage, dbId and enabled flag
 * can change. The grid adapter reads getType to choose between the app's own name and icon and the
 * stored label and resource id.
 */
package assistant.android.batman.assistanttouch.model;

/**
 * One cell of the menu. type is 0 for an action named by action, 1 for an empty favourites slot,
 * 2 for an app to launch, 3 for the back item and 4 for an app to store in a slot.
 */
public class ActionItem {

    private String name;
    private boolean visible;
    private int type;
    private String action;
    private int position;
    private String stage;
    private int resource;
    private String dbId;
    private SecuredApp app;
    /**
     * The Builder has no setter for this flag, so every built item starts enabled and only
     * setEnabled changes it.
     */
    private boolean enabled = true;

    /**
     * Copies every Builder field except enabled; Builder fields that were never set stay 0 or
     * null, so an item built without setIcon has resource 0.
     */
    private ActionItem(Builder builder) {
        name = builder.name;
        visible = builder.visible;
        type = builder.type;
        action = builder.action;
        position = builder.position;
        stage = builder.stage;
        resource = builder.resource;
        dbId = builder.dbId;
        app = builder.app;
    }

    public String getAction() {
        return action;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the field that setName changes, so a renamed item shows its new label on the next
     * adapter pass.
     */
    public String getLabel() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconResId() {
        return resource;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public SecuredApp getApp() {
        return app;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A Builder can build several items: each build copies the current values, so later changes to
     * the Builder leave earlier items unchanged, although the SecuredApp reference is shared
     * between them.
     */
    public static class Builder {
        private String name;
        private boolean visible;
        private int type;
        private String action;
        private int position;
        private String stage;
        private int resource;
        private String dbId;
        private SecuredApp app;

        public Builder(String name, boolean visible, int type, String action) {
            this.name = name;
            this.visible = visible;
            this.type = type;
            this.action = action;
        }

        public Builder position(int position) {
            this.position = position;
            return this;
        }

        public Builder stage(String stage) {
            this.stage = stage;
            return this;
        }

        public Builder setIcon(int resource) {
            this.resource = resource;
            return this;
        }

        public Builder dbId(String dbId) {
            this.dbId = dbId;
            return this;
        }

        public Builder setApp(SecuredApp app) {
            this.app = app;
            return this;
        }

        public ActionItem build() {
            return new ActionItem(this);
        }
    }
}
