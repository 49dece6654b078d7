/*
 * Maps a JSON configuration response onto a read-only object tree with Jackson. The root holds an
 * "api" block with two endpoint strings and a "userInterface" block whose "camera" node describes
 * a logo, a scanning indicator, a focus region and three buttons, each with an enable flag and a
 * Rect. Jackson writes straight into the protected fields through their @JsonProperty annotations,
 * since there are no setters or constructors, and callers only read through the getters. Every
 * level ignores unknown keys. Any key absent from the JSON leaves its field at the Java default
 * (null, false, 0 or 0.0), except useDefaults, which starts true.
 */
package com.veltabex.framework.arise.configs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys are skipped instead of failing the whole parse; class annotations do not carry over
 * to nested classes, so each nested type repeats it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CmsConfigsResponse {

    /**
     * Null when the response has no "api" object, so a chain like getApi().getSnapApi() needs a
     * null check first.
     */
    @JsonProperty("api")
    protected Api api;

    /**
     * Field and getter share the name "api", so Jackson merges them into one property; on
     * serialization the getter's value is written under that key.
     */
    @JsonProperty("api")
    public Api getApi() {
        return api;
    }

    /**
     * Null when "userInterface" is missing, and getCamera() can be null in the same way, so each
     * step down the tree needs its own check.
     */
    @JsonProperty("userInterface")
    protected UserInterface userInterface;

    @JsonProperty("userInterface")
    public UserInterface getUserInterface() {
        return userInterface;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserInterface {
        @JsonProperty("camera")
        protected Camera camera;

        @JsonProperty("camera")
        public Camera getCamera() {
            return camera;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Camera {
            /**
             * Starts as true, so a camera object without this key reads as using defaults; only an
             * explicit false in the JSON turns it off.
             */
            @JsonProperty("useDefaults")
            protected boolean useDefaults = true;

            @JsonProperty("useDefaults")
            public boolean isUseDefaults() {
                return useDefaults;
            }

            @JsonProperty("logo")
            protected Logo logo;

            @JsonProperty("logo")
            public Logo getLogo() {
                return logo;
            }

            /**
             * Logo is the only element with an alpha value; its enable, rect and imageUrl keys
             * match those of the button classes.
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class Logo {
                @JsonProperty("enable")
                protected boolean enable;

                @JsonProperty("enable")
                public boolean isEnabled() {
                    return enable;
                }

                @JsonProperty("rect")
                protected Rect rect;

                @JsonProperty("rect")
                public Rect getRect() {
                    return rect;
                }

                @JsonProperty("imageUrl")
                protected String imageUrl;

                @JsonProperty("imageUrl")
                public String getImageUrl() {
                    return imageUrl;
                }

                /**
                 * No range check is applied here, so a JSON value such as 1.5 is returned
                 * unchanged; an absent key gives 0.0.
                 */
                @JsonProperty("alpha")
                protected double alpha;

                @JsonProperty("alpha")
                public double getAlpha() {
                    return alpha;
                }
            }

            @JsonProperty("scanningIndicator")
            protected ScanningIndicator scanningIndicator;

            @JsonProperty("scanningIndicator")
            public ScanningIndicator getScanningIndicator() {
                return scanningIndicator;
            }

            /**
             * Unlike the logo and buttons, the scanning indicator has only a flag and a Rect, with
             * no image URL.
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class ScanningIndicator {

                @JsonProperty("enable")
                protected boolean enable;

                @JsonProperty("enable")
                public boolean isEnabled() {
                    return enable;
                }


                @JsonProperty("rect")
                protected Rect rect;

                @JsonProperty("rect")
                public Rect getRect() {
                    return rect;
                }
            }

            @JsonProperty("focusRegion")
            protected FocusRegion focusRegion;

            @JsonProperty("focusRegion")
            public FocusRegion getFocusRegion() {
                return focusRegion;
            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class FocusRegion {
                @JsonProperty("enable")
                protected boolean enable;

                @JsonProperty("enable")
                public boolean isEnable() {
                    return enable;
                }

                /**
                 * Margins are plain ints taken as given; this class applies no unit or bound, and
                 * a missing key yields 0.
                 */
                @JsonProperty("horizontalMargin")
                protected int horizontalMargin;

                @JsonProperty("horizontalMargin")
                public int getHorizontalMargin() {
                    return horizontalMargin;
                }

                @JsonProperty("verticalMargin")
                protected int verticalMargin;

                @JsonProperty("verticalMargin")
                public int getVerticalMargin() {
                    return verticalMargin;
                }

                /**
                 * Kept as the raw JSON string; any conversion to a colour value happens wherever
                 * it is read, and a missing key yields null.
                 */
                @JsonProperty("color")
                protected String color;

                @JsonProperty("color")
                public String getColor() {
                    return color;
                }
            }

            @JsonProperty("buttonSetting")
            protected ButtonSetting buttonSetting;

            @JsonProperty("buttonSetting")
            public ButtonSetting getButtonSetting() {
                return buttonSetting;
            }

            /**
             * ButtonSetting, ButtonHistory and ButtonClose have the same fields and keys but are
             * separate types with no common parent, so code cannot handle them through one type.
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class ButtonSetting {
                @JsonProperty("enable")
                protected boolean enable;

                @JsonProperty("enable")
                public boolean isEnabled() {
                    return enable;
                }

                @JsonProperty("rect")
                protected Rect rect;

                @JsonProperty("rect")
                public Rect getRect() {
                    return rect;
                }

                @JsonProperty("imageUrl")
                protected String imageUrl;

                @JsonProperty("imageUrl")
                public String getImageUrl() {
                    return imageUrl;
                }

            }

            @JsonProperty("buttonHistory")
            protected ButtonHistory buttonHistory;

            @JsonProperty("buttonHistory")
            public ButtonHistory getButtonHistory() {
                return buttonHistory;
            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class ButtonHistory {
                @JsonProperty("enable")
                protected boolean enable;

                @JsonProperty("enable")
                public boolean isEnabled() {
                    return enable;
                }

                @JsonProperty("rect")
                protected Rect rect;

                @JsonProperty("rect")
                public Rect getRect() {
                    return rect;
                }

                @JsonProperty("imageUrl")
                protected String imageUrl;

                @JsonProperty("imageUrl")
                public String getImageUrl() {
                    return imageUrl;
                }
            }

            @JsonProperty("buttonClose")
            protected ButtonClose buttonClose;

            @JsonProperty("buttonClose")
            public ButtonClose getButtonClose() {
                return buttonClose;
            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class ButtonClose {
                @JsonProperty("enable")
                protected boolean enable;

                @JsonProperty("enable")
                public boolean isEnabled() {
                    return enable;
                }

                @JsonProperty("rect")
                protected Rect rect;

                @JsonProperty("rect")
                public Rect getRect() {
                    return rect;
                }

                @JsonProperty("imageUrl")
                protected String imageUrl;

                @JsonProperty("imageUrl")
                public String getImageUrl() {
                    return imageUrl;
                }
            }

            /**
             * Used by the logo, the scanning indicator and all three buttons. Each side is an int
             * and reads as 0 when absent, so a missing rect (null) differs from one whose values
             * are all zero.
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class Rect {
                @JsonProperty("left")
                protected int left;

                @JsonProperty("left")
                public int getLeft() {
                    return left;
                }

                @JsonProperty("top")
                protected int top;

                @JsonProperty("top")
                public int getTop() {
                    return top;
                }

                @JsonProperty("width")
                protected int width;

                @JsonProperty("width")
                public int getWidth() {
                    return width;
                }

                @JsonProperty("height")
                protected int height;

                @JsonProperty("height")
                public int getHeight() {
                    return height;
                }
            }
        }
    }

    /**
     * Either endpoint is null when its key is absent, since nothing here substitutes a default.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Api {
        @JsonProperty("snapApi")
        protected String snapApi;

        @JsonProperty("snapApi")
        public String getSnapApi() {
            return snapApi;
        }

        @JsonProperty("trackingApi")
        protected String trackingApi;

        @JsonProperty("trackingApi")
        public String getTrackingApi() {
            return trackingApi;
        }
    }
}
