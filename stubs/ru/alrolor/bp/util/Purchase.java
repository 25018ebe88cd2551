/* Stand-in for an in-app billing purchase: the item bought. */
package ru.alrolor.bp.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
