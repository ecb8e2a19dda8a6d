package com.brideno.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here. It knows the store's
 * products and their prices from catalogue.properties beside it, and it answers unpaid: no product
 * is owned unless a test's own call marks it with setOwnedForTest.
 */
public class StoreBilling {

    public static class Product {
        final String price;

        Product(String price) {
            this.price = price;
        }

        public String getPrice() {
            return price;
        }
    }

    static final Properties catalogue = new Properties();
    static final Set<String> owned = new HashSet<>();

    static {
        try (InputStream in = StoreBilling.class.getResourceAsStream("catalogue.properties")) {
            catalogue.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's record of a product, or null when the store doesn't list it. */
    public static Product getProduct(String productId) {
        String price = catalogue.getProperty(productId);
        return price == null ? null : new Product(price);
    }

    public static boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    /** Asks the store to sell the product: it is paid for only when it is already owned. */
    public static boolean purchase(String productId) {
        return isOwned(productId);
    }

    public static void setOwnedForTest(String productId, boolean isOwned) {
        if (isOwned) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }
}
