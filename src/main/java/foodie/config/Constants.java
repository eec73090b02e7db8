/*
 * Groups fixed values in nested interfaces, whose fields are implicitly public static final, so
 * callers read them as Constants.Group.name without creating anything. Most groups are string
 * codes or small int codes. ImageSize and ImageDimensions give the same sizes as text and as
 * Dimension objects, and CheckoutType uses a nested class with explicit modifiers instead of an
 * interface.
 */
package foodie.config;

import foodie.models.Dimension;

import java.util.Locale;

// General class to hold all static constants of the project.
public class Constants {

    /**
     * Locale upper-cases the country, so this is language "fi" with country "FI".
     */
    public static final Locale DEFAULT_APP_LOCALE = new Locale("fi", "Fi");

    public interface PaginationParams {
        int pageLimit = 20;
        int pageZero = 0;
    }

    public interface OrderPayment {
        /**
         * A fraction, not a percent number: 0.15 of 40.00 is 6.00.
         */
        double safetyMarginPercentage = 0.15;
    }

    public interface AnonymousEmail {
        /**
         * Holds only the part from the "@" onward, so a local part has to be put in front of it.
         */
        String anonymousEmail = "@anonymous.shop.example";
    }

    public interface OrderType {
        String PROCESSING = "processing";
        String COMPLETED = "completed";
        String CANCELLED = "cancelled";
    }

    public interface DeliveryType {
        String POSTI = "postal";
        String FOODIE = "foodie";
    }

    public interface ServiceType {
        String PICK_UP = "pickup";
        String HOME_DELIVERY = "homedelivery";
        String LOCKER = "locker";
        String POST_OFFICE = "postal-office";
    }

    public interface PaymentType {
        String CARD = "card";
        String POD = "pod";
    }

    /**
     * Each string repeats the number pair of the same-named Dimension in ImageDimensions; xSmall
     * has no Dimension counterpart.
     */
    public interface ImageSize {
        String medium = "130x130";
        String large = "180x220";
        String xLarge = "320x480";
        String recipeLarge = "320x320";
        String small = "70x70";
        String xSmall = "50x50";
    }

    public interface ImageDimensions {
        Dimension medium = new Dimension(130, 130);
        Dimension large = new Dimension(180, 220);
        Dimension xLarge = new Dimension(320, 480);
        Dimension recipeLarge = new Dimension(320, 320);
        Dimension small = new Dimension(70, 70);
    }

    public interface CmsModuleType {
        String nosto = "nosto";
        String collection = "collection";
        String teaser = "teaser";
    }

    public interface CmsTeaserType {
        String teaserStack = "teaser_stack";
        String teaserList = "teaser_list";
        String teaserCategories = "categories_teaser";
        String teaserCustomerSupport = "customer_service_teaser";
    }

    /**
     * A nested class rather than an interface, so its fields need explicit public static final;
     * the two values are 0 and 1.
     */
    public class CheckoutType {
        public static final int DELIVERY = 0;
        public static final int COLLECT = 1;
    }

    public interface DigitalWallet {
        String styleSheetUrl = "https://s3-eu-west-1.amazonaws.com/foodieimages/assets/tmp-style.css";
        String successUrl = "https://paymentstatus/success";
        String failureUrl = "https://paymentstatus/failure";
        String cancelUrl = "https://paymentstatus/cancel";
    }

    public interface Url {
        String base = "";
        /**
         * Ends with an open "hs=" parameter, so a value must be appended to complete the URL.
         */
        String storeMapBase = "https://storemap.example/indoor/v1/?apiKey=YOUR_API_KEY&hs=";
        String storeFeedback = "https://feedback.example/palaute/toimipaikat/";
        String onlinePaymentNotification = "https://www.shop.example/blog/post/tilauksen-maksaminen";
    }

    // Keys for shared preferences.
    public interface SharedPrefsKeys {
        String foodiePrefs = "Foodie Preferences";
        String productDisplayType = "product_display_type";
        String productOrderType = "product_order_type";
    }

    public interface ProductDisplayType {
        int list = 0;
        int grid = 1;
        int large = 2;
    }

    /**
     * Both this group and ProductDisplayType use 0 to 2, so a stored int alone does not tell which
     * group it came from.
     */
    public interface ProductOrderOptions {
        int natural = 0;
        int asc = 1;
        int desc = 2;
    }
}
