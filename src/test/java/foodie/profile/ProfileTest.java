/*
 * Runs the profile screen of a signed-in user against the shop server's local test endpoints.
 * openProfile reaches the screen the way a user does, by finding a link in the account menu's
 * bundled HTML and handing it to the menu's WebViewClient. The tests then change addresses, food
 * preferences, family sharing and the card wallet on screen. Each change is checked both in the
 * views and on the server, through the app's own API calls or through raw HttpURLConnection
 * requests. register() makes other users on the spot, and their session keys show the other side
 * of invitations.
 */
package foodie.profile;

import static foodie.testing.AppTestRule.await;
import static foodie.testing.AppTestRule.signedIn;
import static foodie.testing.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.lordalio.Foodie.R;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import foodie.InternalConfig;
import foodie.apiresponses.user.DeliveryAddress;
import foodie.cart.CartDataUtil;
import foodie.apiresponses.user.Preferences;
import foodie.home.HomeActivity;
import foodie.login.SnaviActivity;
import foodie.snavi.SnaviWebViewActivity;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import foodie.util.SharedPrefsUtil;

/** The profile screen of a signed-in user, opened from the account menu's links. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void deliveryAddressIsAddedEditedAndRemoved() throws IOException {
        ProfileActivity p = openProfile(signedIn(), "Delivery addresses");
        // The link reaches the screen as a section anchor in the scrollToView extra.
        assertEquals("/profile/me#delivery", p.getIntent().getStringExtra("scrollToView"));
        ViewGroup list = p.findViewById(R.id.profileAddressListLayout);
        AppTestRule.waitUntil("address list", () -> list.getVisibility() == View.VISIBLE);
        // With no stored addresses the list holds only the add form's row.
        assertEquals("only the add row", 1, list.getChildCount());
        View add = list.getChildAt(0);
        add.findViewById(R.id.addAddressHeaderLayout).performClick();
        assertTrue(((ExpandableLayout) add.findViewById(R.id.expandableLayoutAddAddress)).isExpanded());
        // The new address form starts with the profile's e-mail already filled in.
        assertEquals("the profile's e-mail", AppTestRule.SID_EMAIL, text(add, R.id.editTextEmail));
        fill(add, "Testi", "Asiakas", "0401234567", "Mannerheimintie 5", "A 3", "00100", "Helsinki");
        add.findViewById(R.id.buttonSaveAddress).performClick();
        // Two children means one address row plus the add row; the address row comes first, at
        // index 0.
        AppTestRule.waitUntil("address row", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("Testi Asiakas, Mannerheimintie 5 A 3, Helsinki", text(row, R.id.addressSummary));
        // Read from the server, so the zip check proves the form was sent and not just shown.
        DeliveryAddress stored = addresses(p).get(0);
        assertEquals("00100", stored.getZip());

        row.findViewById(R.id.addressHeaderLayout).performClick();
        set(row, R.id.editTextFirstName, "Tiina");
        set(row, R.id.editTextPhone, "0409876543");
        row.findViewById(R.id.buttonSaveAddress).performClick();
        AppTestRule.waitUntil("name in the row", () -> text(row, R.id.addressSummary).startsWith("Tiina Asiakas, "));
        DeliveryAddress edited = addresses(p).get(0);
        // Changing only the name and phone keeps the address's server id.
        assertEquals("a new phone keeps the address", stored.getId(), edited.getId());
        assertEquals("0409876543", edited.getPhone());
        assertEquals("Tiina Asiakas", edited.getName());

        set(row, R.id.editTextStreet, "Aleksanterinkatu 1");
        set(row, R.id.editTextApartmentNumber, "");
        row.findViewById(R.id.buttonSaveAddress).performClick();
        // The row count and summary are awaited together because the list is rebuilt while this
        // save runs.
        AppTestRule.waitUntil("moved address", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2
                && text(list.getChildAt(0), R.id.addressSummary).equals("Tiina Asiakas, Aleksanterinkatu 1, Helsinki"));
        List<DeliveryAddress> moved = addresses(p);
        // After the street changes the server holds exactly one address, under a new id: the old
        // one is replaced, not kept beside it.
        assertEquals(1, moved.size());
        assertNotEquals("a new street replaces the address", stored.getId(), moved.get(0).getId());

        list.getChildAt(0).findViewById(R.id.buttonRemoveAddress).performClick();
        AppTestRule.waitUntil("address removed", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        // Back to just the add row on screen, and nothing stored on the server.
        assertTrue(addresses(p).isEmpty());
    }

    @Test
    public void addressFormRefusesAnInvalidPhoneOrEmail() throws IOException {
        ProfileActivity p = openProfile(signedIn(), "Delivery addresses");
        ViewGroup list = p.findViewById(R.id.profileAddressListLayout);
        AppTestRule.waitUntil("address list", () -> list.getVisibility() == View.VISIBLE);
        View add = list.getChildAt(0);
        // Seven fields filled, with letters in the phone field and an empty building.
        fill(add, "Testi", "Asiakas", "puhelin", "Mannerheimintie 5", "", "00100", "Helsinki");
        add.findViewById(R.id.buttonSaveAddress).performClick();
        // Validation runs on the click itself, before any request, so the error is there at once.
        assertEquals("Invalid phone number", ((EditText) add.findViewById(R.id.editTextPhone)).getError().toString());
        set(add, R.id.editTextPhone, "0401234567");
        set(add, R.id.editTextEmail, "testi@");
        add.findViewById(R.id.buttonSaveAddress).performClick();
        assertEquals("Invalid email address", ((EditText) add.findViewById(R.id.editTextEmail)).getError().toString());
        // The server still has no addresses, proving neither failed form was sent.
        assertTrue("nothing was sent", addresses(p).isEmpty());
    }

    @Test
    public void editTheServerRefusesRestoresTheStoredAddress() throws Exception {
        HomeActivity home = signedIn();
        // The address is created through the API before the screen opens, so the list loads with
        // it already in place.
        await(new FoodieApiUtil(home).addUserDeliveryAddresses(new JSONObject("{message:{address:{name:'Testi Asiakas',"
                + "phone:'0401234567',email:'testi.asiakas@example.com',part_street:'Mannerheimintie 5',part_building:'A 3',zip:'00100',city:'Helsinki'}}}")));
        ProfileActivity p = openProfile(home, "Delivery addresses");
        ViewGroup list = p.findViewById(R.id.profileAddressListLayout);
        AppTestRule.waitUntil("address row", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        View row = list.getChildAt(0);
        row.findViewById(R.id.addressHeaderLayout).performClick();
        set(row, R.id.editTextFirstName, "");
        set(row, R.id.editTextLastName, "");
        row.findViewById(R.id.buttonSaveAddress).performClick();
        // Empty first and last names are sent and refused by the server, which shows the generic
        // error toast.
        AppTestRule.waitUntil("refused", () -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, every field goes back to the stored value, and not just the names the
        // user emptied.
        assertEquals("Testi", text(row, R.id.editTextFirstName));
        assertEquals("Asiakas", text(row, R.id.editTextLastName));
        assertEquals("Mannerheimintie 5", text(row, R.id.editTextStreet));
        assertEquals("A 3", text(row, R.id.editTextApartmentNumber));
        // The server copy is unchanged as well.
        assertEquals("Testi Asiakas", addresses(p).get(0).getName());
    }

    @Test
    public void accountDataIsShownAndFoodPreferencesAreStored() throws IOException {
        ProfileActivity p = openProfile(signedIn(), "Food preferences");
        RecyclerView account = p.findViewById(R.id.accountRecyclerView);
        RecyclerView prefers = p.findViewById(R.id.prefersRecycView), avoids = p.findViewById(R.id.avoidsRecycView);
        // The list is awaited until the option row exists, since row() looks only at children
        // already laid out.
        AppTestRule.waitUntil("profile", () -> account.getVisibility() == View.VISIBLE && row(prefers, "Organic") != null);
        // The account list shows the user's full name and e-mail as rows.
        assertTrue(row(account, "Testi Asiakas") != null && row(account, AppTestRule.SID_EMAIL) != null);

        View organic = row(prefers, "Organic");
        // The first tap turns the option to preferred, and the icon changes before any save
        // completes.
        organic.performClick();
        assertEquals(R.drawable.ic_preference_prefer, icon(organic));
        // The locally cached profile is polled, since it is updated only after the server accepts
        // the change.
        AppTestRule.waitUntil("organic stored", () -> stored(p).getOrganic().getValue() == 1);
        row(avoids, "Lactose").performClick();
        assertEquals(R.drawable.ic_preference_avoid, icon(row(avoids, "Lactose")));
        SharedPrefsUtil prefs = new SharedPrefsUtil(p);
        AppTestRule.waitUntil("stored", () -> stored(p).getLactose().getValue() == 1);
        assertEquals(1, stored(p).getOrganic().getValue());
        // The server profile shows both choices, and an option never tapped stays at 0.
        Preferences server = await(new FoodieApiUtil(p).getUserProfile()).getMessage().getProfile().getPreferences();
        assertEquals(1, server.getOrganic().getValue());
        assertEquals(1, server.getLactose().getValue());
        assertEquals(0, server.getDomestic().getValue());

        // A second tap on the same row turns it off again, so each tap steps the option to its
        // next state.
        organic.performClick();
        assertEquals(R.drawable.ic_preference_empty, icon(organic));
        AppTestRule.waitUntil("organic off", () -> stored(p).getOrganic().getValue() == 0);

        p.findViewById(R.id.buttonEditInSChannel2).performClick();
        Intent web = shadowOf(p).getNextStartedActivity();
        assertEquals(SnaviWebViewActivity.class.getName(), web.getComponent().getClassName());
        Uri relay = Uri.parse(web.getStringExtra(SnaviWebViewActivity.URL_KEY));
        // With its query removed, the relay URL must equal the newsletter URL from InternalConfig.
        assertEquals(InternalConfig.Companion.getS_CHANNEL_NEWSLETTER_URL(), relay.buildUpon().clearQuery().build().toString());
        // The session key rides along as the skey parameter, so the web page opens already signed
        // in.
        assertEquals(prefs.getSessionKey(), relay.getQueryParameter("skey"));
    }

    @Test
    public void invitedMemberShowsAsPendingAndRemovingWithdrawsTheInvitation() throws IOException {
        ProfileActivity p = openProfile(signedIn(), "Family sharing");
        RecyclerView family = p.findViewById(R.id.familySharingRecyclerView);
        AppTestRule.waitUntil("family list", () -> family.getAdapter() != null);
        // The new user starts with no family members.
        assertEquals(0, family.getAdapter().getItemCount());
        p.findViewById(R.id.addFamilyMemberLayout).performClick();
        assertTrue(((ExpandableLayout) p.findViewById(R.id.expandableLayoutSendFamilyInvite)).isExpanded());
        ((EditText) p.findViewById(R.id.editTextFamilyName)).setText("Maija");
        ((EditText) p.findViewById(R.id.editTextFamilyEmail)).setText("maija@example.com");
        p.findViewById(R.id.buttonSendFamilyInvite).performClick();
        // The invitee's row appears only after the server accepts the invitation.
        AppTestRule.waitUntil("pending member", () -> row(family, "Maija") != null);
        assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
        assertTrue(row(family, "Invitation pending") != null);
        // A sent invitation clears the e-mail field.
        assertEquals("", text(p, R.id.editTextFamilyEmail));
        p.findViewById(R.id.addFamilyMemberLayout).performClick();
        ((EditText) p.findViewById(R.id.editTextFamilyName)).setText("Maija");
        ((EditText) p.findViewById(R.id.editTextFamilyEmail)).setText("maija@example.com");
        p.findViewById(R.id.buttonSendFamilyInvite).performClick();
        // Inviting the same address twice is refused, and the list still holds a single row for
        // that invitee.
        AppTestRule.waitUntil("invited twice", () -> "The invitation could not be sent".equals(ShadowToast.getTextOfLatestToast()));
        AppTestRule.waitUntil("list again", () -> family.getAdapter().getItemCount() == 1 && row(family, "Maija") != null);
        String maija = register("maija@example.com");
        // Signing in as the invitee shows the invitation from this user's name.
        assertTrue(get("api/user/invitations?skey=" + maija).contains("\"inviter_name\":\"Testi Asiakas\""));

        // Tapping a member's header asks before removing; the positive button confirms.
        row(family, "Maija").findViewById(R.id.familyInviteHeaderLayout).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestRule.waitUntil("member removed", () -> "Member removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, family.getAdapter().getItemCount());
        // Removing a pending member also takes the invitation back on the server.
        assertFalse(get("api/user/invitations?skey=" + maija).contains("inviter_name"));
    }

    @Test
    public void inviteFormNeedsNameAndValidEmail() throws IOException {
        ProfileActivity p = openProfile(signedIn(), "Family sharing");
        RecyclerView family = p.findViewById(R.id.familySharingRecyclerView);
        AppTestRule.waitUntil("family list", () -> family.getAdapter() != null);
        ((EditText) p.findViewById(R.id.editTextFamilyEmail)).setText("maija@example.com");
        p.findViewById(R.id.buttonSendFamilyInvite).performClick();
        // With no name the form stops at a toast and sends nothing.
        assertEquals("Fill in name and email", ShadowToast.getTextOfLatestToast());
        ((EditText) p.findViewById(R.id.editTextFamilyName)).setText("Maija");
        ((EditText) p.findViewById(R.id.editTextFamilyEmail)).setText("maija@example");
        p.findViewById(R.id.buttonSendFamilyInvite).performClick();
        assertEquals("The email address is not valid", ShadowToast.getTextOfLatestToast());
        // The progress bar never appears, showing no request was started for the bad address.
        assertEquals(View.GONE, p.findViewById(R.id.sendInviteProgressBar).getVisibility());
        // The invitee's account, made afterwards, has no invitation waiting.
        assertFalse(get("api/user/invitations?skey=" + register("maija@example.com")).contains("inviter_name"));
    }

    @Test
    public void invitationsAreDeclinedAndAcceptedFromTheList() throws IOException {
        HomeActivity home = signedIn();
        String maija = register("maija@example.com"), pekka = register("pekka@example.com");
        // Two other users each invite this user by e-mail, so two invitation rows are expected.
        for (String skey : new String[]{maija, pekka})
            assertTrue(get("api/user/group_invite?skey=" + skey + "&name=Testi&email=" + AppTestRule.SID_EMAIL).contains("\"status\":200"));
        PersistableBundleCompat milk = new PersistableBundleCompat();
        // The cart's crc is read just before adding to the list.
        milk.putString("crc", new CartDataUtil(home).getCartResponseAsync().getMessage().getShoppingList().getCrc());
        milk.putString("ean", "6410000000070");
        milk.putString("amount", "2");
        assertEquals(200, await(new FoodieApiUtil(home).addShoppingListItem(milk)).getStatus());
        // The cart is saved locally after the add, because the accept panel counts products from
        // the saved cart.
        new CartDataUtil(home).saveCartResponse(await(new FoodieApiUtil(home).getShoppingList()));
        ProfileActivity p = openProfile(home, "Family sharing");
        RecyclerView family = p.findViewById(R.id.familySharingRecyclerView);
        AppTestRule.waitUntil("invitations", () -> row(family, "Invited by pekka@example.com") != null
                && row(family, "Invited by maija@example.com") != null);

        // Declining removes that row, and only the other invitation's row is left.
        openPanel(row(family, "Invited by pekka@example.com")).findViewById(R.id.familyExpandableRejectInvitation).performClick();
        AppTestRule.waitUntil("declined", () -> row(family, "Invited by pekka@example.com") == null && family.getChildCount() == 1);
        assertEquals("The invitation was answered", ShadowToast.getTextOfLatestToast());
        // The decliner's side no longer lists this user.
        assertFalse(get("api/user/invitations?skey=" + pekka).contains("Testi Asiakas"));

        View maijas = openPanel(row(family, "Invited by maija@example.com"));
        assertEquals("maija@example.com shares this shopping list", text(maijas, R.id.familyExpandableTitle));
        // The panel counts the two units of milk added above.
        assertEquals("2 products", text(maijas, R.id.familyExpandableTotalAmount));
        maijas.findViewById(R.id.saveCurrentCartCheckBox).performClick();
        // Ticking the box to save the current cart opens the name field for the saved list.
        assertEquals(View.VISIBLE, maijas.findViewById(R.id.fillTheNameForSavedListSectionLinearLayout).getVisibility());
        set(maijas, R.id.savedShoppingListEditText, "Oma lista");
        maijas.findViewById(R.id.familyExpandableAcceptInvitation).performClick();
        // Once joined, the row shows the sharer's e-mail and no row is left with an invitation
        // still open.
        AppTestRule.waitUntil("joined", () -> row(family, "maija@example.com") != null && row(family, "Invited by") == null);
        String saved = get("api/shopping_list/saved?skey=" + new SharedPrefsUtil(p).getSessionKey());
        // The named list was saved on the server with the cart's product code in it.
        assertTrue(saved, saved.contains("\"name\":\"Oma lista\"") && saved.contains("6410000000070"));
        assertTrue(row(family, "Accepted") != null);
        // The sharer's side lists this user as an active member.
        assertTrue(get("api/user/invitations?skey=" + maija).contains("\"status\":\"active\",\"name\":\"Testi Asiakas\""));

        row(family, "maija@example.com").findViewById(R.id.familyInviteHeaderLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestRule.waitUntil("member removed", () -> "Member removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, family.getAdapter().getItemCount());
        // Removing the member afterwards ends the sharing on both sides.
        assertFalse(get("api/user/invitations?skey=" + maija).contains("Testi Asiakas"));
    }

    @Test
    public void walletPageListsTheSavedCardsAndAddsAndRemovesOne() throws IOException {
        HomeActivity home = signedIn();
        String page = walletPage(openProfile(home, "Basic information"));
        // Before a card is added, the wallet page shows its empty-wallet text.
        assertTrue(get(page).contains("Ei tallennettuja kortteja"));
        // The session is everything after "session=" in the relative page path.
        String session = page.replaceAll(".*session=", "");
        // Adding a card answers with a redirect to the success status URL, which redirect() reads
        // from the Location header.
        assertEquals("https://paymentstatus/success", redirect("POST", "pay/wallet/add", "session=" + session + "&card=4111+1111+1111+1111"));

        String again = walletPage(openProfile(home, "Basic information"));
        // A second opening loads a new page URL, not the first one again.
        assertNotEquals(page, again);
        String shown = get(again);
        assertTrue(shown, shown.contains("Visa **** 1111"));
        // The remove link is taken from the page's HTML as a path relative to pay/.
        Matcher remove = Pattern.compile("href=\"(wallet/remove[^\"]*)\"").matcher(shown);
        assertTrue(remove.find());
        // HTML-escaped ampersands in the href are turned back into real ones before the link is
        // requested.
        assertEquals("https://paymentstatus/success", redirect("GET", "pay/" + remove.group(1).replace("&amp;", "&"), null));
        // The first page URL is fetched again; it now shows the empty wallet.
        assertTrue(get(again).contains("Ei tallennettuja kortteja"));
    }

    // shared steps

    /** Opens the account menu and taps its link with this text, which opens the profile screen. */
    static ProfileActivity openProfile(HomeActivity home, String link) throws IOException {
        // The account menu activity is built on its own, with the home screen as the intent's
        // context.
        SnaviActivity menu = Robolectric.buildActivity(SnaviActivity.class, new Intent(home, SnaviActivity.class)).setup().get();
        WebView web = menu.findViewById(R.id.s_navi_web);
        String html;
        // The menu's links are read from its bundled s.html asset, decoded with the platform
        // default charset.
        try (InputStream in = menu.getAssets().open("s.html")) {
            html = new String(in.readAllBytes());
        }
        // The link text is quoted and must sit alone between the anchor tags, so nested markup or
        // a different text finds nothing.
        Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>" + Pattern.quote(link) + "</a>").matcher(html);
        assertTrue("link " + link, m.find());
        // The WebViewClient has to claim the link's URL, meaning the app handles it itself instead
        // of loading it in the web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
        Intent[] started = new Intent[1];
        // The started intent is captured inside the wait's condition, so the first intent found is
        // the one returned.
        AppTestRule.waitUntil("profile opened", () -> (started[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(ProfileActivity.class.getName(), started[0].getComponent().getClassName());
        // The profile is built from that intent, which keeps its extras such as scrollToView.
        return Robolectric.buildActivity(ProfileActivity.class, started[0]).setup().get();
    }

    /** The card wallet page the profile screen shows once its wallet section has loaded. */
    static String walletPage(ProfileActivity p) {
        WebView wallet = p.findViewById(R.id.digitalWalletWebView);
        // The web view loads only after the wallet section's data arrives, so the URL is polled.
        AppTestRule.waitUntil("wallet page", () -> shadowOf(wallet).getLastLoadedUrl() != null);
        String url = shadowOf(wallet).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:8931/pay/wallet?session="));
        assertEquals(View.VISIBLE, p.findViewById(R.id.layoutDigitalWallet).getVisibility());
        // The server base is cut off, leaving a relative path for get() and redirect().
        return url.substring("http://127.0.0.1:8931/".length());
    }

    /** Taps an invitation row and returns the row once the answer panel it opens is filled in. */
    static View openPanel(View row) {
        row.findViewById(R.id.familyInviteHeaderLayout).performClick();
        // The click expands the panel at once, before its contents are filled.
        assertTrue(((ExpandableLayout) row.findViewById(R.id.expandableLayoutManageFamilyInvite)).isExpanded());
        // the cart is read in the background, but the panel's views change on the main thread: not before it runs
        LockSupport.parkNanos(300_000_000L);
        // An empty amount after the pause proves the click itself does not fill the panel.
        assertEquals("", text(row, R.id.familyExpandableTotalAmount));
        AppTestRule.waitUntil("panel ready", () -> !text(row, R.id.familyExpandableTotalAmount).isEmpty());
        return row;
    }

    static void fill(View form, String first, String last, String phone, String street, String building, String zip, String city) {
        set(form, R.id.editTextFirstName, first);
        set(form, R.id.editTextLastName, last);
        set(form, R.id.editTextPhone, phone);
        set(form, R.id.editTextStreet, street);
        set(form, R.id.editTextApartmentNumber, building);
        set(form, R.id.editTextPostCode, zip);
        set(form, R.id.editTextCity, city);
    }

    static void set(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    static int icon(View preferenceRow) {
        // Robolectric's drawable shadow gives the resource id the icon was created from, so icons
        // are compared by id.
        return shadowOf(((ImageView) preferenceRow.findViewById(R.id.image_view_unselected)).getDrawable()).getCreatedFromResId();
    }

    static View row(RecyclerView rv, String text) {
        // Only children the list has laid out are searched, so off-screen rows are never found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            // The first row holding the text anywhere wins; a prefix such as "Invited by" matches
            // any invitation row.
            if (hasText(rv.getChildAt(i), text)) return rv.getChildAt(i);
        }
        return null;
    }

    static boolean hasText(View v, String text) {
        // isShown() leaves out text inside collapsed or hidden parents, and matching is by
        // substring.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static Preferences stored(ProfileActivity p) {
        // This is the profile cached on the device, not the server's copy.
        return new ProfileDataUtil(p).getUserResponse().getMessage().getProfile().getPreferences();
    }

    static List<DeliveryAddress> addresses(ProfileActivity p) {
        // A fresh server read each time, so edits made on screen can be checked against the stored
        // state.
        return await(new FoodieApiUtil(p).getUserDeliveryAddresses()).getMessage().getAddresses();
    }

    /** Another shop user (made on the spot), signed in elsewhere; returns the session key. */
    static String register(String email) throws IOException {
        // The registration call returns the session key in its JSON reply.
        String reply = http("POST", "api/auth/register_anonymous", "{\"payload\":{\"register\":{\"username\":\"" + email + "\",\"password\":\"Salasana2\"}}}", true);
        Matcher m = Pattern.compile("\"session_key\":\"([^\"]+)\"").matcher(reply);
        // The whole reply is the failure message, so a refused registration shows the server's
        // answer.
        assertTrue(reply, m.find());
        return m.group(1);
    }

    static String get(String path) throws IOException {
        return http("GET", path, null, true);
    }

    /** Where the page at this path sends the browser next. */
    static String redirect(String method, String path, String form) throws IOException {
        return http(method, path, form, false);
    }

    private static String http(String method, String path, String body, boolean content) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8931/" + path).openConnection();
        // Redirects are not followed, so redirect() can read the Location header itself.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // A body starting with "{" is sent as JSON, and anything else as a URL-encoded form.
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            // Reading a header field sends the request, and the body is left unread.
            if (!content) return c.getHeaderField("Location");
            // getInputStream throws IOException on an error status, which fails the calling test.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // The connection is disconnected on every path, including when reading throws.
            c.disconnect();
        }
    }
}
