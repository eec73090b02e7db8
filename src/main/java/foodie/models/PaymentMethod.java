/*
 * Holds one payment option read from JSON and maps it to image and text key strings.
 * init_from_json fills id, type and display_name but not method, which keeps UNKNOWN until a
 * caller assigns it. The key methods branch on method, and for ON_DELIVERY they use type as an
 * index into the configured on-delivery method names.
 */
package foodie.models;

import android.util.Log;

import foodie.InternalConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod {
    public int      id = -1;
    public Method   method = Method.UNKNOWN;
    public String   display_name = null;

    // Index into the on-delivery payment method names
    public int type = 0;

    // modes
    public enum Method { UNKNOWN, ON_DELIVERY, INVOICED, ONLINE }

    // constructors
    public PaymentMethod() {}

    /**
     * On a missing or wrongly typed key it logs and returns false, but fields assigned before the
     * failing key keep their new values.
     */
    public boolean init_from_json(JSONObject obj_src) {
        try {
            id              = obj_src.getInt("id");
            type            = obj_src.getInt("type");
            display_name    = obj_src.getString("name");

            return true;
        } catch (JSONException ex) {
            Log.d("Foodie", ex.toString());

            return false;
        }
    }

    public boolean isOnline() {
        return method == Method.ONLINE;
    }

    public String getNameId() {
        // Lowercases and replaces spaces, e.g. "Visa Electron" gives "visa_electron"; display_name
        // must be set first.
        return display_name.toLowerCase().replace(" ", "_");
    }

    //
    // Internal methods
    // e.g. for resources
    //
    public String getImageString() {
        String ret = null;

        if(method == Method.ONLINE)
            ret = "card_" + getNameId();
        else if(method == Method.ON_DELIVERY) {
            // type must be a valid index into the configured array, or the lookup throws.
            String dm = InternalConfig.Companion.getOndelivery_payment_methods()[type];

            if(dm.equals("cash"))
                ret = "ic_coins";
            else if(dm.equals("debitcard"))
                ret = "ic_bankcard";
            else if(dm.equals("creditcard"))
                ret = "ic_loyaltycard";
        }

        // Stays null for UNKNOWN, INVOICED, or an on-delivery name other than the three checked.
        return ret;
    }

    public String getTextDescKey() {
        String ret = null;

        if(method == Method.ONLINE)
            ret = "card_" + getNameId();
        else if(method == Method.ON_DELIVERY) {
            // If the configured name at type is "cash", the key is "payment_cash".
            ret = "payment_" + InternalConfig.Companion.getOndelivery_payment_methods()[type];
        }

        return ret;
    }
}
