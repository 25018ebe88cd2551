/* Stand-in for the in-app billing inventory: it owns nothing. */
package ru.alrolor.bp.util;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }
}
