/*
 * Mutable holder for a layer code, tile id and category id. Its equals and hashCode compare all
 * three fields, so instances can serve as hash keys. set() refills an existing instance instead of
 * allocating a new one.
 */
package org.telvolor.utils;

import java.util.Arrays;

import org.telvolor.common.Modes;

public class IdInfo
{
    /** The layer code */
    public char layer;
    /** The tile id */
    public int tileId;
    /** The category id */
    public int categoryId;
    
    public IdInfo(char layer, int tileId, int categoryId) {
        this.layer = layer;
        this.tileId = tileId;
        this.categoryId = categoryId;
    }
    
    public IdInfo() {
    }
    
    /**
     * Leaves layer as char 0, so validLayer holds only if LAYER_CHARS contains that value.
     */
    public IdInfo(int tileId, int categoryId) {
        this.layer = 0;
        this.tileId = tileId;
        this.categoryId = categoryId;
    }
    
    public void set(char layer, int tileId, int categoryId) {
        this.layer = layer;
        this.tileId = tileId;
        this.categoryId = categoryId;
    }

    public void set(int tileId, int categoryId) {
        this.layer = 0;
        this.tileId = tileId;
        this.categoryId = categoryId;
    }
    
    /** Check if the layer code is valid */
    public boolean validLayer() {
        // Arrays.binarySearch requires Modes.LAYER_CHARS to be sorted ascending.
        return Arrays.binarySearch(Modes.LAYER_CHARS, layer) >= 0;
    }
    
    @Override
    protected IdInfo clone() {
        return new IdInfo(layer, tileId, categoryId);
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean b = true;
        // The same reference is equal; null or any non-IdInfo is not.
        if (o != this) {
            if (o instanceof IdInfo) {
                IdInfo other = (IdInfo) o;
                b = (other.layer == layer && other.tileId == tileId && other.categoryId == categoryId);
            }
            else
                b = false;
        }
        return b;
    }
    
    @Override
    public int hashCode()
    {
        // Example: layer 'A' (0x41), category 2 and tile 0x1234 give 0x41021234. Larger values
        // overlap bits and only cause collisions, since equals still compares each field.
        return ((layer << 24) ^ (categoryId << 16) ^ (tileId));
    }

    @Override
    public String toString()
    {
        return "id: layer=" + layer + ", tileId=" + StringUtil.hexTileId(tileId) + ", categoryId=" +  Integer.toHexString(categoryId);
    }
}
