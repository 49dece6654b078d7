/*
 * Jackson data model for the JSON that the recognition server returns. The root carries a results
 * list, a success flag and a reported size. Each Result holds a list of Asset entries, an optional
 * DirectLink, grid dimensions and tracking numbers. Every class ignores unknown keys, so extra
 * server fields do not make parsing fail. Each field and its getter carry the same JSON key, so
 * reading and writing use one set of names; AddHistoryTask writes a Result back to a JSON string
 * this way and stores it.
 */
package com.veltabex.framework.arise.imagerecognition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Root class of response received after sending {@link android.graphics.Bitmap} to web service which converts it into JSON
 * {@link String} for parsing.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageRecognitionResponse {

    /**
     * List of recognized results sent by server.
     */
    @JsonProperty("results")
    protected List<Result> results;

    /**
     * Represents existence of JSON key which values defines whether server has been able to process sending image.
     */
    @JsonProperty("success")
    protected boolean success;

    /**
     * Represents count of recognized items sent by server to app.
     */
    @JsonProperty("size")
    protected int size;

    /**
     * Null when the response has no "results" key, because Jackson only sets properties that are
     * present.
     */
    @JsonProperty("results")
    public List<Result> getResults() {
        return results;
    }

    /**
     * A primitive field, so this reads false when the key is absent rather than failing.
     */
    @JsonProperty("success")
    public boolean isSuccess() {
        return success;
    }

    /**
     * Taken as sent by the server; nothing here checks it against the length of the results list.
     */
    @JsonProperty("size")
    public int getSize() {
        return size;
    }

    /**
     * Holder for all asset JSON keys that can be parsed by web service.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {

        @JsonProperty("assets")
        protected List<Asset> assets;

        @JsonProperty("background")
        protected String background;

        @JsonProperty("backgroundColor")
        protected String backgroundColor;

        @JsonProperty("bookmark")
        protected boolean bookmark;

        @JsonProperty("clientName")
        protected String clientName;

        @JsonProperty("directLink")
        protected DirectLink directLink;

        @JsonProperty("endDate")
        protected String endDate;

        /**
         * The key "isnap_id" feeds this field. AddHistoryTask stores no entry whose id is null or
         * empty.
         */
        @JsonProperty("isnap_id")
        protected String id;

        @JsonProperty("name")
        protected String name;

        @JsonProperty("poster_url")
        protected String posterUrl;

        /**
         * No length is enforced; the array has as many values as the JSON array holds.
         */
        @JsonProperty("tracking_data")
        protected double[] trackingData;

        /**
         * The value "6" stays in place when the key is missing, because Jackson only overwrites
         * fields whose keys appear.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonProperty("total_columns")
        protected String totalColumns = "6";

        /**
         * Defaults to "8" in the same way as totalColumns when the key is absent.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonProperty("total_rows")
        protected String totalRows = "8";

        @JsonProperty("assets")
        public List<Asset> getAssets() {
            return assets;
        }

        @JsonProperty("background")
        public String getBackground() {
            return background;
        }

        @JsonProperty("backgroundColor")
        public String getBackgroundColor() {
            return backgroundColor;
        }

        @JsonProperty("bookmark")
        public boolean isBookmark() {
            return bookmark;
        }

        @JsonProperty("clientName")
        public String getClientName() {
            return clientName;
        }

        @JsonProperty("directLink")
        public DirectLink getDirectLink() {
            return directLink;
        }

        @JsonProperty("endDate")
        public String getEndDate() {
            return endDate;
        }

        /**
         * Serialization uses the same "isnap_id" key, so a stored Result can be parsed back into
         * this class.
         */
        @JsonProperty("isnap_id")
        public String getId() {
            return id;
        }

        @JsonProperty("name")
        public String getName() {
            return name;
        }

        @JsonProperty("poster_url")
        public String getPosterUrl() {
            return posterUrl;
        }

        /**
         * Returned as a String even when it holds a number, so callers must parse it themselves.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonProperty("total_columns")
        public String getTotalColumns() {
            return totalColumns;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonProperty("total_rows")
        public String getTotalRows() {
            return totalRows;
        }

        @JsonProperty("tracking_data")
        public double[] getTrackingData() {
            return trackingData;
        }
        
        /**
         * All fields are primitives, so missing keys read as 0 or false instead of null.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class DirectLink {

            @JsonProperty("assetId")
            protected int assetId;

            @JsonProperty("assetIndex")
            protected int assetIndex;

            @JsonProperty("autoplay")
            protected boolean autoplay;

            @JsonProperty("callback")
            protected boolean callback;

            @JsonProperty("delay")
            protected int delay;

            @JsonProperty("assetId")
            public int getAssetId() {
                return assetId;
            }

            @JsonProperty("assetIndex")
            public int getAssetIndex() {
                return assetIndex;
            }

            @JsonProperty("autoplay")
            public boolean isAutoplay() {
                return autoplay;
            }

            /**
             * Jackson does not detect a "has" prefix as a getter, so the annotation is what
             * exposes this method as the "callback" property when writing.
             */
            @JsonProperty("callback")
            public boolean hasCallback() {
                return callback;
            }

            @JsonProperty("delay")
            public int getDelay() {
                return delay;
            }
        }

        /**
         * Position and size fields start at -1, so an absent key can be told apart from a real 0.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Asset {

            @JsonProperty("asset")
            protected String asset;

            @JsonProperty("assetId")
            protected int assetId;

            /**
             * Stays -1 when the asset JSON has no "column" key.
             */
            @JsonProperty("column")
            protected int column = -1;

            @JsonProperty("coord")
            protected double[] coord;

            @JsonProperty("height")
            protected int height = -1;

            @JsonProperty("row")
            protected int row = -1;

            @JsonProperty("scale")
            protected String scale;

            @JsonProperty("type")
            protected String type;

            @JsonProperty("url")
            protected String url;

            /**
             * Reads 0 when absent, since it has no explicit default.
             */
            @JsonProperty("urlOpenType")
            protected int urlOpenType;

            @JsonProperty("width")
            protected int width = -1;

            @JsonProperty("asset")
            public String getAsset() {
                return asset;
            }

            /**
             * The method name breaks getter naming, so the annotation alone makes Jackson write it
             * as "assetId".
             */
            @JsonProperty("assetId")
            public int assetId() {
                return assetId;
            }

            @JsonProperty("column")
            public int getColumn() {
                return column;
            }

            /**
             * Null when the key is absent, and no length is enforced.
             */
            @JsonProperty("coord")
            public double[] getCoord() {
                return coord;
            }

            @JsonProperty("height")
            public int getHeight() {
                return height;
            }

            @JsonProperty("row")
            public int getRow() {
                return row;
            }

            @JsonProperty("scale")
            public String getScale() {
                return scale;
            }

            @JsonProperty("type")
            public String getType() {
                return type;
            }

            @JsonProperty("url")
            public String getUrl() {
                return url;
            }

            @JsonProperty("urlOpenType")
            public int getUrlOpenType() {
                return urlOpenType;
            }

            /**
             * Returns -1 when the server sent no width; for example, an asset JSON with only
             * "height": 100 gives width -1 and height 100.
             */
            @JsonProperty("width")
            public int getWidth() {
                return width;
            }
        }
    }
}
