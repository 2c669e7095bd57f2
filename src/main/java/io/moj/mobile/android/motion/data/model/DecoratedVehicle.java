/*
 * Pairs an SDK Vehicle with a flag for showing it on the map and a display decoration made of a
 * Color and a Model, each backed by Android resource ids. Color and Model turn stored key strings
 * into constants through fromString, and fall back to DEFAULT and SEDAN for keys they don't
 * recognise. hasEqualDecoration compares two wrappers by the resource ids their decorations
 * resolve to. It needs a Context because the DEFAULT color is looked up in the current theme.
 */
package io.moj.mobile.android.motion.data.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;

public class DecoratedVehicle {
    private Vehicle vehicle;
    private Decoration decoration;
    private boolean showOnMap;

    public DecoratedVehicle(final Vehicle vehicle) {
        // Null matches no constant in either fromString, because every storage key is non-null and
        // equals(null) is false. A new wrapper therefore gets Color.DEFAULT and Model.SEDAN, and
        // is shown on the map.
        this(vehicle, new Decoration(Color.fromString(null), Model.fromString(null)), true);
    }

    public DecoratedVehicle(final Vehicle vehicle, final Decoration decoration, final boolean showOnMap) {
        this.vehicle = vehicle;
        this.decoration = decoration;
        this.showOnMap = showOnMap;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Decoration getDecoration() {
        return decoration;
    }

    public boolean isShowOnMap() {
        return showOnMap;
    }

    /**
     * Determine whether two DecoratedVehicles share the same decoration
     */
    public boolean hasEqualDecoration(Context context, final DecoratedVehicle decVehicle) {
        // Stays false when the other wrapper is null or either side has no decoration. Otherwise
        // colors are compared by the ids they resolve to in this context, and models only by their
        // icon ids. The string ids of either are not compared.
        boolean hasEqualDecoration = false;

        if (decVehicle != null && decoration != null && decVehicle.getDecoration() != null) {
            Color thisColor, thatColor;
            Model thisModel, thatModel;

            thisColor = getDecoration().getColor();
            thatColor = decVehicle.getDecoration().getColor();

            thisModel = getDecoration().getModel();
            thatModel = decVehicle.getDecoration().getModel();

            hasEqualDecoration = thatColor.getColorId(context) == thisColor.getColorId(context) &&
                    thatColor.getInactiveColorId(context) == thisColor.getInactiveColorId(context) &&
                    thatModel.getOnlineIconId() == thisModel.getOnlineIconId() &&
                    thatModel.getOfflineIconId() == thisModel.getOfflineIconId();
        }

        return hasEqualDecoration;
    }

    public static class Decoration {
        private Color color;
        private Model model;

        public Decoration(Color color, Model model) {
            this.color = color;
            this.model = model;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public Model getModel() {
            return model;
        }

        public void setModel(Model model) {
            this.model = model;
        }
    }

    public enum Model {
        SEDAN("Sedan", R.drawable.mk_car_sedan_online, R.drawable.mk_car_sedan_offline, R.string.vehicle_model_sedan),
        HATCHBACK("Hatchback", R.drawable.mk_car_hatchback_online, R.drawable.mk_car_hatchback_offline, R.string.vehicle_model_hatchback),
        SMART("Smart", R.drawable.mk_car_smart_online, R.drawable.mk_car_smart_offline, R.string.vehicle_model_smart),
        MINI("Mini", R.drawable.mk_car_mini_online, R.drawable.mk_car_mini_offline, R.string.vehicle_model_mini),
        CONVERTIBLE("Convertible", R.drawable.mk_car_convertible_online, R.drawable.mk_car_convertible_offline, R.string.vehicle_model_convertible),
        SPORTS("Sports", R.drawable.mk_car_sports_online, R.drawable.mk_car_sports_offline, R.string.vehicle_model_sports),
        SUV("Suv", R.drawable.mk_car_suv_online, R.drawable.mk_car_suv_offline, R.string.vehicle_model_suv),
        TRUCK("Truck", R.drawable.mk_car_truck_online, R.drawable.mk_car_truck_offline, R.string.vehicle_model_truck),
        VAN("Van", R.drawable.mk_car_van_online, R.drawable.mk_car_van_offline, R.string.vehicle_model_van),
        DELIVERY_TRUCK("DeliveryTruck", R.drawable.mk_car_big_truck_online, R.drawable.mk_car_big_truck_offline, R.string.vehicle_model_delivery_truck);

        /**
         * The storage key is the string a model is saved and looked up under. The three int fields
         * hold drawable and string resource ids.
         */
        private String storageKey;
        private int onlineIconId;
        private int offlineIconId;
        private int stringResId;

        Model(String key, int onlineIconId, int offlineIconId, int stringResId) {
            this.storageKey = key;
            this.onlineIconId = onlineIconId;
            this.offlineIconId = offlineIconId;
            this.stringResId = stringResId;
        }

        /**
         * Matching is exact and case-sensitive on the storage key, not on the constant name. For
         * example, "Suv" yields SUV, while "suv", "SUV" or null yield SEDAN.
         */
        public static Model fromString(final String key) {
            for (Model model : Model.values()) {
                if (model.getStorageKey().equals(key)) {
                    return model;
                }
            }

            return Model.SEDAN;
        }

        public String getStorageKey() {
            return storageKey;
        }

        public int getOnlineIconId() {
            return onlineIconId;
        }

        public int getOfflineIconId() {
            return offlineIconId;
        }

        public int getStringResId() {
            return stringResId;
        }
    }

    public enum Color {
        RUST("Rust", R.color.vehicle_rust, R.color.vehicle_rust_faded, R.string.vehicle_color_rust),
        ORANGE("Orange", R.color.vehicle_orange, R.color.vehicle_orange_faded, R.string.vehicle_color_orange),
        YELLOW("Yellow", R.color.vehicle_yellow, R.color.vehicle_yellow_faded, R.string.vehicle_color_yellow),
        GREEN("Green", R.color.vehicle_green, R.color.vehicle_green_faded, R.string.vehicle_color_green),
        CYAN("Cyan", R.color.vehicle_cyan, R.color.vehicle_cyan_faded, R.string.vehicle_color_cyan),
        BLUE("Blue", R.color.vehicle_blue, R.color.vehicle_blue_faded, R.string.vehicle_color_blue),
        NAVY("Navy", R.color.vehicle_navy, R.color.vehicle_navy_faded, R.string.vehicle_color_navy),
        PURPLE("Purple", R.color.vehicle_purple, R.color.vehicle_purple_faded, R.string.vehicle_color_purple),
        TAN("Tan", R.color.vehicle_tan, R.color.vehicle_tan_faded, R.string.vehicle_color_tan),
        BROWN("Brown", R.color.vehicle_brown, R.color.vehicle_brown_faded, R.string.vehicle_color_brown),
        GRAPHITE("Graphite", R.color.vehicle_graphite, R.color.vehicle_graphite_faded, R.string.vehicle_color_graphite),
        /**
         * DEFAULT holds 0 for both color ids because getColorId and getInactiveColorId replace
         * them with ids resolved from the theme.
         */
        DEFAULT("Default", 0, 0, R.string.vehicle_color_default);

        private String storageKey;
        private int colorId;
        private int inactiveColorId;
        private int stringResId;

        Color(String key, int colorId, int inactiveColorId, int stringResId) {
            this.storageKey = key;
            this.colorId = colorId;
            this.inactiveColorId = inactiveColorId;
            this.stringResId = stringResId;
        }

        /**
         * Uses the same lookup rules as Model.fromString, except that an unknown or null key
         * yields DEFAULT. For example, "Navy" gives NAVY but "navy" gives DEFAULT.
         */
        public static Color fromString(final String key) {
            for (Color color : Color.values()) {
                if (color.getStorageKey().equals(key)) {
                    return color;
                }
            }

            return Color.DEFAULT;
        }

        public String getStorageKey() {
            return storageKey;
        }

        /**
         * Returns a color resource id, not a color value. For every constant except DEFAULT, it is
         * the id fixed in the enum.
         */
        public int getColorId(Context context) {
            int result = colorId;

            // the default color comes from the current theme
            if (this == Color.DEFAULT) {
                TypedValue typedValue = new TypedValue();

                Resources.Theme theme = context.getTheme();
                // Resolves the accentOneColor theme attribute, following references, and keeps
                // only its resource id. The result therefore depends on the theme of the context
                // passed in.
                theme.resolveAttribute(R.attr.accentOneColor, typedValue, true);
                result = typedValue.resourceId;
            }
            return result;
        }

        public int getInactiveColorId(Context context) {
            int result = inactiveColorId;

            // the default color comes from the current theme
            if (this == Color.DEFAULT) {
                TypedValue typedValue = new TypedValue();

                Resources.Theme theme = context.getTheme();
                // Works like getColorId, but DEFAULT's faded color comes from the
                // defaultInactiveCarColor attribute.
                theme.resolveAttribute(R.attr.defaultInactiveCarColor, typedValue, true);
                result = typedValue.resourceId;
            }

            return result;
        }

        public int getStringResId() {
            return stringResId;
        }
    }
}
