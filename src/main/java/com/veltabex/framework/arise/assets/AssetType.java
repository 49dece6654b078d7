/*
 * Maps integer asset type codes from recognition results to enum constants, using UNDEFINED for
 * any code outside 0 to 8.
 */
package com.veltabex.framework.arise.assets;

public enum AssetType {
    UNDEFINED(0),
    BUTTON(1),
    FORM(2),
    BANNER(3),
    VIDEO(4),
    WEBSITE(5),
    MODEL(6),
    AR_VIDEO(7),
    AR_MODEL(8);

    private int mType;

    AssetType(int type) {
        this.mType = type;
    }

    public static AssetType map(int type) {
        AssetType assetType = UNDEFINED;
        switch (type) {
            case 0: assetType = UNDEFINED; break;
            case 1: assetType = BUTTON; break;
            case 2: assetType = FORM; break;
            case 3: assetType = BANNER; break;
            case 4: assetType = VIDEO; break;
            case 5: assetType = WEBSITE; break;
            case 6: assetType = MODEL; break;
            case 7: assetType = AR_VIDEO; break;
            case 8: assetType = AR_MODEL; break;
        }
        return assetType;
    }

    public static AssetType map(String type) {
        try {
            // Integer.valueOf throws for null or non-numeric text, so both cases return UNDEFINED,
            // and an unknown number such as 9 gets UNDEFINED through map(int).
            return map(Integer.valueOf(type));
        } catch (Exception e) {
            // Unparseable types fall back to UNDEFINED.
        }
        return UNDEFINED;
    }
}
