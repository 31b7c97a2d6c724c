/*
 * Builds each screen of a card-account menu and handles its button presses. The constructor turns
 * the given id into screenId and lays that screen out: headers, sections, text fields, links and
 * menu items. onButtonClick branches on the same screenId to validate input, send numbered
 * requests through Net and open the next screen through Flow. Static fields carry data from one
 * screen's click handler to the next screen's constructor, so a confirm screen shows real values
 * only after its input screen's handler has filled them. Drawing and field calls return the height
 * they used, and each block adds it to a running y so items stack downward.
 */
package app.screen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import core.BaseScreen;
import core.Campaign;
import core.Card;
import core.Config;
import core.Crypto;
import core.Dialog;
import core.HttpClient;
import core.LinkItem;
import core.Net;
import core.Progress;
import core.Request;
import core.RuleLinkItem;
import core.TextItem;
import core.UserInfo;
import core.Util;

import waon.app.App;

public final class WaonScreen extends BaseScreen
{
    /**
     * Records which screen led here. KMG100, KMG102, KMGE00 and the reset screens choose their
     * header from it. It starts as "", so every equals() test falls through to the default branch
     * instead of throwing.
     */
    public static String previousScreen = "";
    /**
     * Eight values read from fields 2 to 9 by the KMGB10 click handler. Indexes 0–1 hold the kanji
     * names, 2–3 the kana names, 4 the birthday digits, 5 the phone number, 6 the mail address and
     * 7 the mail permission code. Both the KMGB11 constructor and its send button read them.
     */
    public static String[] personalInfo;
    /**
     * Four values filled from the 31110 response: [0] and [1] are the limits before the change,
     * [2] and [3] the limits after it. showBalanceLimitConfirm displays [0], [2] and [3].
     */
    public static String[] balanceLimits;
    /**
     * Three strings taken from the 16110 response; showPointTransfer parses them into
     * chargeAmounts.
     */
    public static String[] pointValues;
    /**
     * Text body fetched by the KMG410 or KMG700 rule buttons and shown by the "rule" screen; it is
     * "" when the fetch returned no body.
     */
    public static String ruleText;
    /**
     * Birthday and phone number entered on KMGC00/KMGC10. The next screen's constructor passes
     * them to showNewPasswordInput, which keeps them in resetInput for the 19110 request.
     */
    public static String[] birthdayTelInput;
    /**
     * Filled from fields 2 to 7 by the KMG710 handler. The array object is final and shared, so
     * each submit overwrites its contents rather than replacing it.
     */
    public static final String[] waonInputFields = new String[6];
    /**
     * Birthday and phone number used by the new-password request; showNewPasswordInput replaces
     * this reference with the array it is given.
     */
    public static String[] resetInput = new String[2];

    /**
     * Campaigns loaded by KMGX00. Button idx N on that screen opens the URL of element N-1.
     */
    public ArrayList<Campaign> campaignList = null;

    // Encrypted cache file holding the model change password
    private static final String CACHE_FILENAME = "KXFZ03.dat";

    /**
     * showReissueConfirm points this at the array it receives, waonInputFields, without copying
     * it. The KMG711 send therefore reads the same six values the KMG710 handler wrote.
     */
    public String[] modifyFields = new String[6];
    /**
     * Parsed from pointValues: [0] is the value added to the card balance in the KMG720 limit
     * check, and [1] plus [2] is the point total.
     */
    public final int[] chargeAmounts = new int[3];

    /**
     * Lays out one screen, chosen by the id. The blocks run in sequence and each one tests
     * screenId, so only the matching block draws. Several screen ids only call Flow.complete;
     * others delegate to the show methods below.
     */
    public WaonScreen(String id)
    {
        super(id);
        // "START" and "LEAVE" are aliases for KMGZ05 and KMGZ08; any other id is used as the
        // screen id unchanged.
        if (id == "START") {
            screenId = "KMGZ05";
        } else if (id == "LEAVE") {
            screenId = "KMGZ08";
        } else {
            screenId = id;
        }
        // The layout depends on where the user came from. After KMGZ05 it draws a header and then
        // section KDFS10. After KMGZ08 it draws only section KDFS14 at the top. From anywhere else
        // the button starts 25 below y 0.
        if (screenId == "KMG100") {
            int i;
            if (previousScreen.equals("KMGZ05")) {
                int top = drawHeader("KDFBZ4");
                // drawSection returns only its own height, so top is added back to get the bottom
                // y. For example, a header of 40 plus a section of 60 puts i at 100.
                i = drawSection(top, "KDFS10") + top;
            }
            else if (previousScreen.equals("KMGZ08")) {
                i = drawSection(0, "KDFS14");
            } else {
                i = 0;
            }
            int center = screenWidth() / 2;
            i += 25;
            addButton(1, "KDFC10", center, i);
            addMenuItem(0, "KDFM0I");
            softKeys = 1;
            setSoftKeys("戻る", "");
        }
        if (screenId == "KMG101") {
            // Screens like this one show no layout of their own; they hand the id to Flow.complete
            // with 100 to end the flow.
            Flow.complete(100, screenId);
        }
        if (screenId == "KMG102") {
            // Saving the caller here also decides the later KMG100 layout, because menu item 1 on
            // this screen opens KMG100, which reads previousScreen.
            previousScreen = BaseScreen.callerScreen;
            if (previousScreen.equals("KMGZ05")) {
                drawSection(drawHeader("KDFBZ4"), "KDFS12");
            } else if (previousScreen.equals("KMGZ08")) {
                drawSection(0, "KDFS13");
            }
            addMenuItem(1, "KDFM0O");
            addMenuItem(0, "KDFM0I");
            softKeys = 1;
            setSoftKeys("戻る", "");
        }
        // Password change input screen
        if (screenId == "KMGB01") {
            // Current, new and confirm password fields use ids 1 to 3, the show/hide toggle uses
            // id 5 and the submit button uses id 4. The KMGB01 click handler reads these same ids.
            // Every field's maximum length comes from INCHK_PWD_DIGIT_MAX2.
            int i = drawHeader("KDFBZ4");
            i += drawSection(i, "KDFSB1");
            drawText(0, "現在のﾊﾟｽﾜｰﾄﾞ", 0, i + 25);
            addTextField(1, "", 1, 2, 40, i + 55, 200, Config.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"));
            drawText(0, "新しいﾊﾟｽﾜｰﾄﾞ", 0, i + 85);
            addTextField(2, "", 1, 2, 40, i + 115, 200, Config.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"));
            drawText(0, "新しいﾊﾟｽﾜｰﾄﾞ（確認用）", 0, i + 145);
            int confirmY = i + 175;
            // The toggle sits 25 pixels below the bottom of field 3: addTextField returns the
            // field's height, which is added to confirmY.
            int toggleY = confirmY + addTextField(3, "", 1, 2, 40, confirmY, 200, Config.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2")) + 25;
            String[] labels = {
                App.instance.getString(waon.app.R.string.hide_password),
                App.instance.getString(waon.app.R.string.show_password)
            };
            String[] codes = {"0", "1"};
            boolean[] enabled = {true, true, true};
            // The submit button goes 30 pixels below whatever height the toggle group reports.
            int buttonY = toggleY + addToggleGroup(5, labels, codes, 40, toggleY, 200, enabled, 3) + 30;
            addButton(4, "KDFCB0", screenWidth() / 2, buttonY);
            addMenuItem(0, "KDFM0I");
            softKeys = 1;
            setSoftKeys("戻る", "");
        }
        if (screenId == "KMGB02") {
            Flow.complete(100, screenId);
        }
        // Customer data change
        if (screenId == "KMGB10") {
            // Fields 2 to 9 are prefilled from UserInfo. Field id j+2 matches personalInfo[j] in
            // the KMGB10 click handler, so the field ids and the array order must change together.
            int top = drawHeader("KDFBZ4");
            int i = drawSection(top, "KDFSBD") + top;
            int y1 = i + 25;
            drawText(0, "漢字氏名", 0, y1);
            drawText(0, "姓", 105, y1);
            // Each name field's limit is half the configured value; a configured 20 gives a
            // 10-character field.
            addTextField(2, UserInfo.get("SBSCRBR_KNJ_SNAME"), 0, 4, 128, y1, 182, Config.getInt(App.instance, "INCHK_KNJSNAME_DIGIT_MAX") / 2);
            int y2 = i + 50;
            drawText(0, "名", 105, y2);
            addTextField(3, UserInfo.get("SBSCRBR_KNJ_NAME"), 0, 4, 128, y2, 182, Config.getInt(App.instance, "INCHK_KNJNAME_DIGIT_MAX") / 2);
            int y3 = i + 75;
            drawText(0, "カナ氏名", 0, y3);
            drawText(0, "姓", 105, y3);
            addTextField(4, UserInfo.get("SBSCRBR_KNA_SNAME"), 0, 4, 128, y3, 182, Config.getInt(App.instance, "INCHK_KANASNAME_DIGIT_MAX") / 2);
            int y4 = i + 100;
            drawText(0, "名", 105, y4);
            addTextField(5, UserInfo.get("SBSCRBR_KNA_NAME"), 0, 4, 128, y4, 182, Config.getInt(App.instance, "INCHK_KANANAME_DIGIT_MAX") / 2);
            int y5 = i + 125;
            drawText(0, "生年月日", 0, y5);
            // The birthday field's height moves y6 down, the KDFS04 section follows it, and the
            // phone label starts below that section.
            int y6 = y5 + addTextField(6, UserInfo.get("BIRTHDAY"), 0, 1, 105, y5, 205, Config.getInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"));
            int y7 = y6 + drawSection(y6, "KDFS04");
            drawText(0, "電話番号", 0, y7);
            int y8 = y7 + addTextField(7, UserInfo.get("MOBILE_TEL_NO_REF"), 0, 1, 105, y7, 205, Config.getInt(App.instance, "INCHK_TELNO_DIGIT_MAX"));
            int y9 = drawSection(y8, "KDFS05") + y8 + 25;
            int y10 = drawText(0, "ﾒｰﾙｱﾄﾞﾚｽ", 0, y9) + y9;
            int y11 = y10 + addTextField(8, UserInfo.get("MAIL_ADD_MOBILE"), 0, 2, 0, y10, 310, Config.getInt(App.instance, "INCHK_MAILADR_DIGIT_MAX"));
            // Mail permission radio buttons
            String[] radioLabels = {"", ""};
            String[] radioCodes = new String[2];
            boolean[] radioEnabled = {false, true};
            radioLabels[0] = Config.getString(App.instance, "MAIL_PERMITOK_STR");
            radioLabels[1] = Config.getString(App.instance, "MAIL_PERMITNG_STR");
            radioCodes[0] = String.valueOf(Config.getInt(App.instance, "MAIL_PERMITOK_CODE"));
            radioCodes[1] = String.valueOf(Config.getInt(App.instance, "MAIL_PERMITNG_CODE"));
            int y12 = drawSection(y11, "KDFS07") + y11;
            // A stored "01" preselects choice 1 and "00" preselects choice 2. Any other value adds
            // no choice group at all.
            if (UserInfo.get("MAIL_PERMIT_DIV").equals("01")) {
                addChoiceGroup(9, radioLabels, radioCodes, null, 1, 137, y12, 173, radioEnabled, 0);
            } else if (UserInfo.get("MAIL_PERMIT_DIV").equals("00")) {
                addChoiceGroup(9, radioLabels, radioCodes, null, 2, 137, y12, 173, radioEnabled, 0);
            }
            addMenuItem(1, "KDFM0O");
            addMenuItem(0, "KDFM0I");
            softKeys = 2;
            setSoftKeys("戻る", "");
        }
        // Confirmation of the data entered on KMGB10. It reads personalInfo, so it must be opened
        // only after that handler filled the array.
        if (screenId == "KMGB11") {
            // The pixel width of the label serves as the x offset for the values on the right.
            int labelWidth = textWidth(0, "漢字氏名: ");
            // For example, a 320-pixel screen with an 80-pixel label leaves 232 pixels for wrapped
            // values.
            int valueWidth = screenWidth() - labelWidth - 8;
            int i = drawHeader("KDFBZ4");
            i += drawSection(i, "KDFSBB");
            i += 25;

            drawText(0, "漢字氏名:", 0, i);
            i += drawWrappedText(labelWidth, personalInfo[0] + "　" + personalInfo[1], i, valueWidth);
            drawText(0, "カナ氏名:", 0, i);
            i += drawWrappedText(labelWidth, personalInfo[2] + "　" + personalInfo[3], i, valueWidth);
            // The eight birthday digits are split 4/2/2 with slashes, so "19800115" becomes
            // "1980/01/15". A shorter string would make substring throw.
            String birthday = personalInfo[4].substring(0, 4) + "/" + personalInfo[4].substring(4, 6) + "/" + personalInfo[4].substring(6, 8);
            drawText(0, "生年月日:", 0, i);
            i += drawText(0, birthday, labelWidth, i);
            drawText(0, "電話番号:", 0, i);
            i += drawText(0, personalInfo[5], labelWidth, i);
            i += drawText(0, "ﾒｰﾙｱﾄﾞﾚｽ:", 0, i);
            i += drawWrappedText(0, " " + personalInfo[6], i, screenWidth() - 8);
            String permitStatus;
            // The value is the chosen code as text. "1" and "0" pick the configured permit or
            // refuse label; any other code leaves the line blank.
            if (personalInfo[7].equalsIgnoreCase("1")) {
                permitStatus = Config.getString(App.instance, "MAIL_PERMITOK_STR");
            } else if (personalInfo[7].equalsIgnoreCase("0")) {
                permitStatus = Config.getString(App.instance, "MAIL_PERMITNG_STR");
            } else {
                permitStatus = "";
            }
            drawText(0, "お得な情報:", 0, i);
            drawText(0, permitStatus, textWidth(0, "お得な情報: "), i);
            addButton(1, "KDFCB0", screenWidth() / 2, i + 50);
            addMenuItem(0, "KDFM0I");
            softKeys = 1;
            setSoftKeys("戻る", "");
        }
        if (screenId == "KMGB12") {
            Flow.complete(100, screenId);
        }
        // Main menu. Dialog.headerKey is set first so dialogs raised while loading use this
        // header. The screen backs out if Util.isUnavailable is true, or if UserInfo is not loaded
        // after the load screen returns.
        if (screenId == "KMGZ05") {
            Dialog.headerKey = "KDFBZ4";
            if (Util.isUnavailable()) {
                back();
            } else {
                new UserInfo("KMGZ05").show();
                if (!UserInfo.isLoaded()) {
                    back();
                } else {
                    drawHeader("KDFBZ4");
                    // Each menu id here is the idx handled by the KMGZ05 branch of onButtonClick;
                    // id 0 goes home.
                    addMenuItem(7, "KDFMg1");
                    addMenuItem(1, "KDFMg2");
                    addMenuItem(2, "KDFMg3");
                    addMenuItem(3, "KDFMg4");
                    addMenuItem(4, "KDFMg5");
                    addMenuItem(5, "KDFMg6");
                    addMenuItem(6, "KDFMg7");
                    addMenuItem(8, "KDFMfU");
                    addMenuItem(9, "KDFMfV");
                    addMenuItem(0, "KDFM00");
                    softKeys = 1;
                    setSoftKeys("ﾒﾆｭｰ", "");
                }
            }
        }
        if (screenId == "KMGZ08") {
            // Storing this screen's own id lets idx 1 hand it on as callerScreen, so KMG102 draws
            // its KMGZ08 variant.
            previousScreen = screenId;
            drawSection(0, "KDFSZ8");
            addMenuItem(1, "KDFMi0");
            addMenuItem(0, "KDFMi3");
            softKeys = 1;
            setSoftKeys("", "終了");
        }
        // Entry to the model-change flow, guarded in order: availability, loaded user info,
        // Util.canChangeModel (message KMMZ42 otherwise), then a card read, where a result of 8001
        // sends the user home. Only past all four guards is the notice text drawn.
        if (screenId == "KMG410") {
            if (Util.isUnavailable()) {
                back();
            } else {
                new UserInfo("KMG410").show();
                if (!UserInfo.isLoaded()) {
                    back();
                } else if (!Util.canChangeModel()) {
                    Util.showMessage("KMMZ42");
                    back();
                } else if (Card.read(true) == 8001) {
                    goHome();
                } else {
                    int i = drawHeader("KDFBZ4");
                    i += drawNotice(i, "KDFS4E") + 25;
                    i += drawNotice(i, "KDFE80");
                    i += drawNotice(i, "KDFE81");
                    i += drawNotice(i, "KDFE82");
                    // The link is right-aligned: its x is the screen width minus the text width.
                    // Its id 3 is the idx that opens KMG413.
                    int linkX = screenWidth() - textWidth(0, "登録情報を確認する＞");
                    BaseScreen.addItem(new LinkItem(this, linkX, i, "登録情報を確認する＞", 3, 1));
                    i += itemHeight;
                    i += drawNotice(i, "KDFE83");
                    i += drawNotice(i, "KDFE84");
                    i += drawNotice(i, "KDFE85");
                    i += drawNotice(i, "KDFE86");
                    i += drawNotice(i, "KDFE87");
                    i += drawNotice(i, "KDFE88");
                    i += 25;
                    i += drawNotice(i, "KDFE89");
                    i += drawNotice(i, "KDFE8A");
                    drawNotice(i, "KDFE8B");
                    addMenuItem(1, "KDFM42");
                    addMenuItem(2, "KDFM40");
                    addMenuItem(0, "KDFM0I");
                    softKeys = 1;
                    setSoftKeys("戻る", "");
                }
            }
        }
        // Reads the card again, then shows its balance. For card type "02" it also shows the sum
        // of the two values from Util.getPoints as the point balance.
        if (screenId == "KMG411") {
            if (Card.read(true) == 8001) {
                goHome();
            } else {
                int[] points = Util.getPoints();
                int labelWidth = textWidth(0, "カナ氏名: ");
                int valueWidth = screenWidth() - labelWidth - 8;
                int i = drawHeader("KDFBZ4");
                i += drawSection(i, "KDFS4F");
                i += 25;

                i += drawText(0, "WAON残高", 0, i);
                i += drawText(0, Util.formatAmount(String.valueOf(Card.balance)), 0, i);
                if ("02".equals(Util.cardType)) {
                    i += drawText(0, "WAONﾎﾟｲﾝﾄ残高", 0, i);
                    i += drawText(0, Util.formatAmount(String.valueOf(points[0] + points[1])).concat("ﾎﾟｲﾝﾄ"), 0, i);
                }
                i += 25;

                // The balance lines are already drawn when this check runs. A missing kana surname
                // or name shows KMMZ80 and backs out instead of completing the screen.
                if (Util.isEmpty(UserInfo.get("SBSCRBR_KNA_SNAME"))) {
                    Util.showMessage("KMMZ80");
                    back();
                } else if (Util.isEmpty(UserInfo.get("SBSCRBR_KNA_NAME"))) {
                    Util.showMessage("KMMZ80");
                    back();
                } else {
                    drawText(0, "カナ氏名:", 0, i);
                    i += drawWrappedText(labelWidth, UserInfo.get("SBSCRBR_KNA_SNAME") + "　" + UserInfo.get("SBSCRBR_KNA_NAME"), i, valueWidth);
                    String birthday = UserInfo.get("BIRTHDAY").substring(0, 4) + "/" + UserInfo.get("BIRTHDAY").substring(4, 6) + "/" + UserInfo.get("BIRTHDAY").substring(6, 8);
                    drawText(0, "生年月日:", 0, i);
                    i += drawText(0, birthday, labelWidth, i);
                    drawText(0, "電話番号:", 0, i);
                    i += drawText(0, UserInfo.get("MOBILE_TEL_NO_REF"), labelWidth, i);
                    int linkX = screenWidth() - textWidth(0, "登録情報を変更する＞");
                    // Link id 2 opens KMGB10 through the KMG411 branch of onButtonClick, so the
                    // user can fill in missing details.
                    BaseScreen.addItem(new LinkItem(this, linkX, i, "登録情報を変更する＞", 2, 1));
                    i += itemHeight;
                    addButton(1, "KDFC42", screenWidth() / 2, i + 50);
                    addMenuItem(0, "KDFM0I");
                    softKeys = 1;
                    setSoftKeys("戻る", "");
                }
            }
        }
        // Shows the password kept in the encrypted cache file. The bytes are read whole, decrypted
        // with a key built from Card.keyBytes and Card.saltBytes, and displayed.
        if (screenId == "KMG412") {
            int i = drawHeader("KDFBZ4");
            i += drawSection(i, "KDFS4C") + 25;

            i += drawText(0, "機種変更反映用ﾊﾟｽﾜｰﾄﾞ", 0, i);
            byte[] cacheData = null;
            // Reads the whole cache file into memory. A missing or empty file leaves cacheData null.
            if (App.instance.getFileStreamPath(CACHE_FILENAME).exists()) {
                ByteArrayOutputStream baos = null;
                byte[] buffer = new byte[1024];
                // try-with-resources closes the input stream; the byte buffer is closed separately
                // in finally.
                try (InputStream fis = App.instance.openFileInput(CACHE_FILENAME)) {
                    baos = new ByteArrayOutputStream();
                    int len;
                    while ((len = fis.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    // Only non-empty content is kept, so a zero-length file is treated like a
                    // missing one.
                    if (baos.toByteArray().length > 0) {
                        cacheData = baos.toByteArray();
                    }
                } catch (IOException e) {
                    Util.error();
                } finally {
                    try {
                        if (baos != null) baos.close();
                    } catch (IOException e) {
                        Util.error();
                    }
                }
            }

            // Decrypt the cached bytes (AES/CBC)
            String password;
            try {
                if (cacheData == null) {
                    Util.error();
                }
                // Decryption succeeds only when the bytes were encrypted with the same key
                // material and the fixed Crypto.IV. storeModelChangePassword encrypts with the
                // same Card.keyBytes and Card.saltBytes.
                SecretKeySpec spec = Crypto.createKey(Card.keyBytes, Card.saltBytes);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(Crypto.IV));
                password = new String(cipher.doFinal(cacheData));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
                Util.error();
                password = null;
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                new Dialog(16, Config.getMessage("MSG_KMMZ3K")).show();
                App.exit();
                return;
            }

            // A nine-character password is shown in groups of three: "123456789" becomes
            // "123-456-789". Any other length is shown unchanged.
            drawText(4, password.length() == 9 ? password.substring(0, 3) + "-" + password.substring(3, 6) + "-" + password.substring(6, 9) : password, 0, i);
            // Button KDFC46 and its section appear only when that resource exists. Its idx 1
            // deletes the cache file before exiting.
            if (Config.hasResource("KDFC46")) {
                i += drawSection(i, "KDFS4D");
                addButton(1, "KDFC46", screenWidth() / 2, i + 25);
            }
            // Menu id 0 on this screen calls App.exit in the KMG412 branch, so the user cannot go
            // back into the flow.
            addMenuItem(0, "KDFM0L");
            softKeys = 1;
            setSoftKeys("", "終了");
        }
        // Shows the kana name, birthday and phone number from UserInfo for the user to check. Menu
        // id 1 opens KMGB10 to edit them.
        if (screenId == "KMG413") {
            int labelWidth = textWidth(0, "カナ氏名: ");
            int valueWidth = screenWidth() - labelWidth - 8;
            int i = drawHeader("KDFBZ4");
            i += drawText(0, "■ご本人さま情報の確認", 0, i);
            drawText(0, "カナ氏名:", 0, i);
            i += drawWrappedText(labelWidth, UserInfo.get("SBSCRBR_KNA_SNAME") + "　" + UserInfo.get("SBSCRBR_KNA_NAME"), i, valueWidth);
            String birthday = UserInfo.get("BIRTHDAY").substring(0, 4) + "/" + UserInfo.get("BIRTHDAY").substring(4, 6) + "/" + UserInfo.get("BIRTHDAY").substring(6, 8);
            drawText(0, "生年月日:", 0, i);
            i += drawText(0, birthday, labelWidth, i);
            drawText(0, "電話番号:", 0, i);
            i += drawText(0, UserInfo.get("MOBILE_TEL_NO_REF"), labelWidth, i);
            i += 25;

            drawSection(i, "KDFSB9");
            addMenuItem(1, "KDFM44");
            addMenuItem(0, "KDFM43");
            softKeys = 1;
            setSoftKeys("戻る", "");
        }
        // Loads the campaign feed with a progress indicator, draws a date, title, body and button
        // for each campaign, and passes the list to CampaignScreen. Every failure path gives
        // CampaignScreen an empty list, shows a message and backs out.
        if (screenId == "KMGX00") {
            previousScreen = BaseScreen.callerScreen;
            int i = drawHeader("KDFBZ4");
            i += drawSection(i, "KDFSX7");
            i += 25;

            campaignList = new ArrayList<>();
            try {
                Progress progress = new Progress();
                progress.start(0);
                String campaignUrl = Config.getString(App.instance, "CAMPAIGN_INFO_URL");
                campaignList = Net.loadCampaigns(Config.getInt(App.instance, "CAMPAIGN_INFO_DISP_LIMIT"), campaignUrl);
                progress.stop();

                // A non-zero network status is turned into a message by Net.resolveError. A null
                // message is replaced by "" before the dialog is shown.
                if (Net.status != 0) {
                    CampaignScreen.instance.setCampaigns(new ArrayList<>());
                    Net.errorMessage = null;
                    Net.resolveError(Net.status);
                    if (Net.errorMessage == null) Net.errorMessage = "";
                    new Dialog(10, Net.errorMessage).show();
                    back();
                    return;
                }
                if (Net.parseError != 0) {
                    CampaignScreen.instance.setCampaigns(new ArrayList<>());
                    Util.showMessage("KMMZ70");
                    back();
                    return;
                }

                // The date format of the feed depends on its version
                String datePattern = null;
                // Version "1.0" dates use an ISO-style local time and "2.0" dates use the English
                // day-month form with a literal GMT. Locale.US lets the English names parse. Any
                // other version leaves the pattern null, so the SimpleDateFormat constructor
                // throws and the catch below shows KMMZ70.
                if (Net.feedVersion == "1.0") {
                    datePattern = "yyyy-MM-dd'T'HH:mm:ss";
                } else if (Net.feedVersion == "2.0") {
                    datePattern = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
                }
                DateFormat dateFormatter = new SimpleDateFormat(datePattern, Locale.US);
                // Display dates use year, month and day with the Japanese unit characters, and
                // month and day are not zero-padded.
                DateFormat displayFormatter = new SimpleDateFormat("yyyy'年'M'月'd'日'", Locale.JAPAN);

                for (Campaign camp : campaignList) {
                    // Button ids start at 1, leaving 0 for the back menu item; idx N is mapped
                    // back to element N-1 in the click handler.
                    int itemIndex = campaignList.indexOf(camp) + 1;

                    // A date that does not match the pattern throws ParseException, which the
                    // catch below turns into message KMMZ70.
                    String displayDate = displayFormatter.format(dateFormatter.parse(camp.date));

                    i += drawText(3, displayDate, 0, i);
                    i += drawSection(i, "KDFBZA");
                    i += drawText(2, camp.title, 0, i);
                    i += drawSection(i, "KDFBZA");
                    i += drawText(3, camp.body, 0, i);
                    i += addButton(itemIndex, "KDFCX7", 0, i);
                    // Two empty text lines add spacing between campaigns.
                    i += drawText(3, "", 0, i);
                    i += drawText(3, "", 0, i);
                }

                CampaignScreen.instance.setCampaigns(campaignList);
            } catch (Exception e) {
                CampaignScreen.instance.setCampaigns(new ArrayList<>());
                Util.showMessage("KMMZ70");
                back();
                return;
            }

            addMenuItem(0, "KDFM0I");
            softKeys = 0;
            setSoftKeys("戻る", "");
        }
        // Version screen. The header follows the caller: KMGZ05 and KMGZ10 get their own headers,
        // and any other caller starts at y 0.
        if (screenId == "KMGE00") {
            previousScreen = BaseScreen.callerScreen;
            int i;
            if (previousScreen.equals("KMGZ05")) {
                i = drawHeader("KDFBZ4");
            } else if (previousScreen.equals("KMGZ10")) {
                i = drawHeader("KDFBZ6");
            } else {
                i = 0;
            }
            i += drawSection(i, "KDFSE0") + 25;

            if ("02".equals(Util.cardType)) {
                String qtext = "ﾓﾊﾞｲﾙWAONﾊﾞｰｼﾞｮﾝ";
                // Centred by placing the text at half the space left over; on a 320 screen with
                // 200-pixel text, x is 60.
                i += drawText(0, qtext, (screenWidth() - textWidth(0, qtext)) / 2, i);
            } else if ("03".equals(Util.cardType)) {
                String qtext = "ﾓﾊﾞｲﾙJMB WAONﾊﾞｰｼﾞｮﾝ";
                i += drawText(0, qtext, (screenWidth() - textWidth(0, qtext)) / 2, i);
            } else {
                // Card types other than "02" and "03" go to Util.error and draw no label.
                Util.error();
            }

            String versionStr = "x02.27.05";
            drawText(0, versionStr, (screenWidth() - textWidth(0, versionStr)) / 2, i);

            addMenuItem(0, "KDFM00");
            softKeys = 0;
            setSoftKeys("ﾒﾆｭｰ", "");
        }
        // Balance-limit menu. The number of rule links comes from a Config string parsed as an
        // int, which throws if it is not numeric. Rule n gets item id n+3 and its title from key
        // TITLEn+1. The click handler maps id 3 back to URL key 1.
        if (screenId == "KMGL00") {
            int i = drawHeader("KDFBZ4");
            i += drawSection(i, "KDFSL3");
            int ruleCount = Integer.parseInt(Config.getString(App.instance, "WEB_BALANCE_MAX_CHNG_RULE_NUM"));
            for (int n = 0; n < ruleCount; n++) {
                int itemIndex = n + 3;
                String keyName = "WEB_BALANCE_MAX_CHNG_RULE_TITLE" + (n + 1);
                String title = Config.getString(App.instance, keyName);
                BaseScreen.addItem(new RuleLinkItem(i, itemIndex, title, this));
                i += itemHeight;
            }
            i += 50;
            // addButton returns its height, so the second button sits 5 pixels below the first.
            i += addButton(1, "KDFC06", screenWidth() / 2, i);
            addButton(2, "KDFC09", screenWidth() / 2, i + 5);
            addMenuItem(0, "KDFM0I");
            softKeys = 1;
            setSoftKeys("戻る", "");
        }
        if (screenId == "KMGL01") {
            showBalanceLimitConfirm();
        }
        if (screenId == "KMGL02") {
            Flow.complete(100, screenId);
        }

        // Reissue menu: id 1 opens the KMG710 input, 2 sends 16110 for the point transfer, 3
        // fetches rule text and 4 opens the inquiry URL.
        if (screenId == "KMG700") {
            drawSection(drawHeader("KDFBZ4"), "KDFS70");
            addMenuItem(1, "KDFM70");
            addMenuItem(2, "KDFM73");
            addMenuItem(3, "KDFM76");
            addMenuItem(4, "KDFM79");
            addMenuItem(0, "KDFM0I");
            softKeys = 1;
            setSoftKeys("戻る", "");
        }
        if (screenId == "KMG710") {
            showReissueInput();
        }
        if (screenId == "KMG711") {
            showReissueConfirm(waonInputFields);
        }
        if (screenId == "KMG712") {
            Flow.complete(100, screenId);
        }
        // Draws from pointValues, so the 16110 response must have filled it before KMG720 opens.
        if (screenId == "KMG720") {
            showPointTransfer(pointValues);
        }
        if (screenId == "KMG721") {
            Flow.complete(100, screenId);
        }
        // Both ids share one layout; the pair decides only which follow-up screen the click
        // handler builds.
        if (screenId == "KMGC00" || screenId == "KMGC10") {
            showResetInput();
        }
        // Passes the birthday and phone array stored by the previous reset screen, so that array
        // must be set before this id is opened.
        if (screenId == "KMGC01" || screenId == "KMGC11") {
            showNewPasswordInput(birthdayTelInput);
        }
        if (screenId == "KMGC02" || screenId == "KMGC12") {
            Flow.complete(100, screenId);
        }
        if (screenId == "rule") {
            // Shows the text fetched by the KMG410 or KMG700 rule buttons.
            BaseScreen.addItem(new TextItem(3, 3, ruleText, this));
            setSoftKeys("戻る", "");
        }
    }

    // Encrypts the model change password from the last response and stores it in the cache
    public final void storeModelChangePassword() {
        String password = Net.response.get("model_chng_pwd");
        if (password != null) {
            Crypto.writeCache(Crypto.encrypt(password, Card.keyBytes, Card.saltBytes));
        }
    }

    /**
     * Fields 2, 5, 6 and 7 become waonInputFields[0], [3], [4] and [5] through getInput(j+2).
     * Field ids 3 and 4 are not added here, and the click handler overwrites indexes 1 and 2 with
     * full-width spaces.
     */
    public final void showReissueInput()
    {
        int top = drawHeader("KDFBZ4");
        int i = drawSection(top, "KDFS7A") + top + 25;
        int fieldY = drawText(0, "旧WAON番号", 0, i) + i;
        // nameBase is the bottom of the card-number field; the name and birthday rows are placed
        // at fixed 25-pixel steps below it.
        int nameBase = fieldY + addTextField(2, "", 0, 1, 36, fieldY, 274, Config.getInt(App.instance, "INCHK_WAONNO_DIGIT_CONST"));
        int y3 = nameBase + 25;
        drawText(0, "カナ氏名", 0, y3);
        drawText(0, "姓", 105, y3);
        addTextField(5, "", 0, 4, 128, y3, 182, Config.getInt(App.instance, "INCHK_KANASNAME_DIGIT_MAX") / 2);
        int y4 = nameBase + 50;
        drawText(0, "名", 105, y4);
        addTextField(6, "", 0, 4, 128, y4, 182, Config.getInt(App.instance, "INCHK_KANANAME_DIGIT_MAX") / 2);
        int y5 = nameBase + 75;
        drawText(0, "生年月日", 0, y5);
        addTextField(7, "", 0, 1, 105, y5, 205, Config.getInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"));
        int y6 = nameBase + 100;
        // Section KDFS04 is drawn under the birthday row, and KDFS7B goes 25 pixels below KDFS04's
        // bottom.
        drawSection(drawSection(y6, "KDFS04") + y6 + 25, "KDFS7B");
        addMenuItem(1, "KDFM0O");
        addMenuItem(0, "KDFM0I");
        softKeys = 2;
        setSoftKeys("戻る", "");
    }

    /**
     * Shows index 0 as the old card number, 3 and 4 as the kana name and 5 as the birthday split
     * 4/2/2. These indexes must match the order the KMG710 handler stores.
     */
    public final void showReissueConfirm(String[] fields) {
        modifyFields = fields;
        int labelWidth = textWidth(0, "カナ氏名: ");
        int valueWidth = screenWidth() - labelWidth - 8;
        int i = drawHeader("KDFBZ4");
        i += drawText(0, "旧WAON番号:", 0, i);
        i += drawText(0, modifyFields[0], 0, i);
        drawText(0, "カナ氏名:", 0, i);
        i += drawWrappedText(labelWidth, modifyFields[3] + "　" + modifyFields[4], i, valueWidth);
        String birthday = modifyFields[5].substring(0, 4) + "/" + modifyFields[5].substring(4, 6) + "/" + modifyFields[5].substring(6, 8);
        i += drawText(0, "生年月日:", 0, i);
        i += drawText(0, birthday, labelWidth, i);
        i += 25;
        i += drawSection(i, "KDFS7E");
        addButton(1, "KDFC70", screenWidth() / 2, i + 25);
        addMenuItem(0, "KDFM0I");
        softKeys = 1;
        setSoftKeys("戻る", "");
    }

    /**
     * Parses the three strings before drawing; a null or non-numeric value throws
     * NumberFormatException. For example {"1000","200","300"} gives chargeAmounts {1000,200,300}
     * and a point total of "500".
     */
    public final void showPointTransfer(String[] pValues) {
        chargeAmounts[0] = Integer.parseInt(pValues[0]);
        chargeAmounts[1] = Integer.parseInt(pValues[1]);
        chargeAmounts[2] = Integer.parseInt(pValues[2]);
        String pointTotal = String.valueOf(chargeAmounts[1] + chargeAmounts[2]);
        int i = drawHeader("KDFBZ4");
        i += drawSection(i, "KDFS7K") + 25;
        i += drawText(0, "WAON残高", 0, i);
        i += drawText(0, Util.formatAmount(String.valueOf(chargeAmounts[0])), 0, i);
        // The point balance is shown only for card type "02"; chargeAmounts is filled for every
        // type.
        if ("02".equals(Util.cardType)) {
            i += drawText(0, "WAONﾎﾟｲﾝﾄ残高", 0, i);
            i += drawText(0, Util.formatAmount(pointTotal).concat("ﾎﾟｲﾝﾄ"), 0, i);
        }
        addButton(1, "KDFC03", screenWidth() / 2, i + 25);
        addMenuItem(0, "KDFM0I");
        softKeys = 1;
        setSoftKeys("戻る", "");
    }

    public final void showResetInput() {
        // Birthday and Tel input screen
        int i;
        // Stores the caller and picks a header from it. KMGZ04 gets BZ3; KMGZ05 and KMG410 get
        // BZ4; KMGZ07, KMGZ11, KMGZ12, KNG001 and KNG002 get BZ5 to BZ9; any other caller has no
        // header and starts at y 0.
        if ((previousScreen = BaseScreen.callerScreen).equals("KMGZ04")) {
            i = drawHeader("KDFBZ3");
        } else if (!previousScreen.equals("KMGZ05") && !previousScreen.equals("KMG410")) {
            if (previousScreen.equals("KMGZ07")) {
                i = drawHeader("KDFBZ5");
            } else if (previousScreen.equals("KMGZ11")) {
                i = drawHeader("KDFBZ6");
            } else if (previousScreen.equals("KMGZ12")) {
                i = drawHeader("KDFBZ7");
            } else if (previousScreen.equals("KNG001")) {
                i = drawHeader("KDFBZ8");
            } else if (previousScreen.equals("KNG002")) {
                i = drawHeader("KDFBZ9");
            } else {
                i = 0;
            }
        } else {
            i = drawHeader("KDFBZ4");
        }
        i += drawSection(i, "KDFSC0") + 25;
        drawText(0, "生年月日", 0, i);
        // Field 2 is the birthday and field 3 the phone number. The click handler reads them as
        // birthdayTelInput[0] and [1].
        i += addTextField(2, "", 0, 1, 105, i, 166, Config.getInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"));
        i += drawSection(i, "KDFS04") + 25;
        drawText(0, "電話番号", 0, i);
        drawSection(i + addTextField(3, "", 0, 1, 105, i, 166, Config.getInt(App.instance, "INCHK_TELNO_DIGIT_MAX")), "KDFS05");
        addMenuItem(1, "KDFM0O");
        addMenuItem(0, "KDFM0I");
        softKeys = 2;
        setSoftKeys("戻る", "");
    }

    /**
     * Keeps the earlier birthday and phone input for the 19110 request, then draws the same
     * caller-based header as showResetInput. New-password fields use ids 1 and 2, the toggle id 4
     * and the submit button id 3.
     */
    public final void showNewPasswordInput(String[] input) {
        resetInput = input;
        int i;
        if ((previousScreen = BaseScreen.callerScreen).equals("KMGZ04")) {
            i = drawHeader("KDFBZ3");
        } else if (!previousScreen.equals("KMGZ05") && !previousScreen.equals("KMG410")) {
            if (previousScreen.equals("KMGZ07")) {
                i = drawHeader("KDFBZ5");
            } else if (previousScreen.equals("KMGZ11")) {
                i = drawHeader("KDFBZ6");
            } else if (previousScreen.equals("KMGZ12")) {
                i = drawHeader("KDFBZ7");
            } else if (previousScreen.equals("KNG001")) {
                i = drawHeader("KDFBZ8");
            } else if (previousScreen.equals("KNG002")) {
                i = drawHeader("KDFBZ9");
            } else {
                i = 0;
            }
        } else {
            i = drawHeader("KDFBZ4");
        }
        i += drawSection(i, "KDFSC1");
        drawText(0, "新ﾊﾟｽﾜｰﾄﾞ", 0, i + 25);
        addTextField(1, "", 1, 2, 40, i + 55, 200, Config.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"));
        drawText(0, "新ﾊﾟｽﾜｰﾄﾞ確認", 0, i + 85);
        int confirmY = i + 115;
        int toggleY = confirmY + addTextField(2, "", 1, 2, 40, confirmY, 200, Config.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2")) + 25;
        String[] labels = {App.instance.getString(waon.app.R.string.hide_password), App.instance.getString(waon.app.R.string.show_password)};
        String[] codes = {"0", "1"};
        int buttonY = toggleY + addToggleGroup(4, labels, codes, 40, toggleY, 200, new boolean[]{true, true}, 2) + 30;
        addButton(3, "KDFCC0", screenWidth() / 2, buttonY);
        addMenuItem(0, "KDFM0I");
        softKeys = 1;
        setSoftKeys("戻る", "");
    }

    /**
     * Shows the current balance limit [0], the new balance limit [2] and the new per-charge limit
     * [3] with a yen suffix. balanceLimits must have been filled by the 31110 response first.
     */
    public final void showBalanceLimitConfirm() {
        int i = drawHeader("KDFBZ4");
        i += drawSection(i, "KDFSL1") + 25;

        i += drawText(0, "現在WAON上限額", 0, i);
        i += drawText(0, Util.formatAmount(balanceLimits[0]).concat("円"), 20, i);
        i += drawText(0, "変更後WAON上限額", 0, i);
        i += drawText(0, Util.formatAmount(balanceLimits[2]).concat("円"), 20, i);
        i += drawText(0, "変更後1回チャージ限度額", 0, i);
        i += drawText(0, Util.formatAmount(balanceLimits[3]).concat("円"), 20, i);
        i += 25;
        addButton(1, "KDFCP0", screenWidth() / 2, i);
        addMenuItem(0, "KDFM0I");
        softKeys = 1;
        setSoftKeys("戻る", "");
    }

    /**
     * Handles a press on the current screen by testing screenId and then idx. Id 0 is the menu
     * item each screen adds and usually means back or home.
     */
    @Override
    public final void onButtonClick(int idx) {
        if (screenId == "KMG100") {
            if (idx == 0) back();
            if (idx == 1) {
                Request request = new Request();
                request.mode = 0;
                request.secure = false;
                String command;
                // The command depends on card type: "02" sends 20110 and "03" sends 20150; any
                // other type calls Util.error.
                if ("02".equals(Util.cardType)) command = "20110";
                else if ("03".equals(Util.cardType)) command = "20150";
                else {
                    Util.error();
                    command = null;
                }
                // A result of 0 opens KMG101. A result of -1 opens KMGZ08 when there is no session
                // and then goes home. A result of -4 opens LEAVE, which maps to KMGZ08.
                int result = Net.sendWithCard(command, request);
                if (result == 0) {
                    Flow.open("KMG101");
                } else if (result == -1) {
                    if (!Util.hasSession()) {
                        Flow.open("KMGZ08");
                    }
                    goHome();
                } else if (result == -4) {
                    Flow.open("LEAVE");
                }
            }
        }
        if (screenId == "KMG102") {
            if (idx == 0) back();
            if (idx == 1) {
                Flow.open("KMG100");
            }
        }
        if (screenId == "KMGB01") {
            if (idx == 0) back();
            if (idx == 4) {
                String[] pwds = new String[3];
                // Each field is cleared right after it is read, so the password fields are emptied
                // whether or not validation passes.
                for (int n = 0; n < 3; n++) {
                    pwds[n] = getInput(n + 1);
                    clearInput(n + 1);
                }
                String currentPwd = pwds[0];
                String newPwd = pwds[1];
                String confirmPwd = pwds[2];
                // Each of the three passwords is checked in turn for presence, allowed characters,
                // and a length between INCHK_PWD_DIGIT_MIN and INCHK_PWD_DIGIT_MAX2. Then a new
                // password equal to the current one, or a confirmation that differs, is rejected.
                // Only the first failure's message is shown.
                if (!Util.hasInput(currentPwd)) {
                    Util.showMessage("KMMZ23");
                } else if (!Util.isValidChars(currentPwd)) {
                    Util.showMessage("KMMZ6O");
                } else if (!Util.isLengthInRange(Config.getInt(App.instance, "INCHK_PWD_DIGIT_MIN"), Config.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"), currentPwd)) {
                    Util.showMessage("KMMZ6P");
                } else if (!Util.hasInput(newPwd)) {
                    Util.showMessage("KMMZ25");
                } else if (!Util.isValidChars(newPwd)) {
                    Util.showMessage("KMMZ6Q");
                } else if (!Util.isLengthInRange(Config.getInt(App.instance, "INCHK_PWD_DIGIT_MIN"), Config.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"), newPwd)) {
                    Util.showMessage("KMMZ6R");
                } else if (!Util.hasInput(confirmPwd)) {
                    Util.showMessage("KMMZ27");
                } else if (!Util.isValidChars(confirmPwd)) {
                    Util.showMessage("KMMZ6S");
                } else if (!Util.isLengthInRange(Config.getInt(App.instance, "INCHK_PWD_DIGIT_MIN"), Config.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"), confirmPwd)) {
                    Util.showMessage("KMMZ6T");
                } else if (currentPwd.equals(newPwd)) {
                    Util.showMessage("KMMZ2A");
                } else if (!newPwd.equals(confirmPwd)) {
                    Util.showMessage("KMMZ29");
                } else {
                    Request request = new Request();
                    // Both passwords go through Util.encodePassword before command 13110 is sent
                    // over a secure request.
                    request.put("pre_pwd", Util.encodePassword(pwds[0]));
                    request.put("new_pwd", Util.encodePassword(pwds[1]));
                    request.mode = 0;
                    request.secure = true;
                    int ret = Net.send("13110", request);
                    if (ret == 0) {
                        Flow.open("KMGB02");
                    } else if (ret == -1) {
                        goHome();
                    }
                }
            }
        }
        if (screenId == "KMGB10") {
            if (idx == 0) back();
            if (idx == 1) {
                // Reads fields 2 to 9 into personalInfo[0..7]. The first failing check returns and
                // stops. The birthday also goes through an age check: on failure AgeCheckScreen
                // KMG008 opens with this screen as its caller, otherwise KMGB11 opens.
                personalInfo = new String[8];
                for (int j = 0; j < 8; j++) {
                    personalInfo[j] = getInput(j + 2);
                }
                if (!Util.checkKanjiSurname(personalInfo[0])) return;
                if (!Util.checkKanjiName(personalInfo[1])) return;
                if (!Util.checkKanaSurname(personalInfo[2])) return;
                if (!Util.checkKanaName(personalInfo[3])) return;
                if (!Util.checkBirthday(personalInfo[4])) return;
                if (!Util.checkTel(personalInfo[5])) return;
                if (!Util.checkMail(personalInfo[6])) return;
                if (!Util.checkAge(personalInfo[4])) {
                    BaseScreen.callerScreen = screenId;
                    new AgeCheckScreen("KMG008").show();
                } else {
                    Flow.open("KMGB11");
                }
            }
        }
        if (screenId == "KMGB11") {
            if (idx == 0) back();
            if (idx == 1) {
                Request request = new Request();
                request.put("knj_sname", personalInfo[0]);
                request.put("knj_name", personalInfo[1]);
                request.put("kana_sname", personalInfo[2]);
                request.put("kana_name", personalInfo[3]);
                request.put("birthday", personalInfo[4]);
                request.put("tel_no", personalInfo[5]);
                request.put("mail_add_mobile", personalInfo[6]);
                // The code is prefixed with "0", so a permit code of "1" is sent as "01", the form
                // checked against MAIL_PERMIT_DIV when KMGB10 is built.
                request.put("mail_permit", "0" + personalInfo[7]);
                request.mode = 0;
                request.secure = true;
                int ret = Net.send("14110", request);
                if (ret == 0) {
                    // The returned user_inf replaces UserInfo, so later screens show the new
                    // details. A parse failure calls Util.error before KMGB12 opens.
                    if (!UserInfo.parse(Net.response.get("user_inf"))) {
                        Util.error();
                    }
                    Flow.open("KMGB12");
                }
                if (ret == -1) goHome();
            }
        }
        if (screenId == "KMGZ05") {
            // Each idx matches a menu id added by the KMGZ05 constructor. Branches that open
            // caller-aware screens set callerScreen first so those screens pick the KMGZ05 header.
            if (idx == 0) goHome();
            if (idx == 1) Flow.open("KMGB01");
            if (idx == 2) Flow.open("KMGB10");
            if (idx == 3) Flow.open("KMG410");
            if (idx == 4) {
                BaseScreen.callerScreen = screenId;
                new DetailScreen("KMGD00").show();
            }
            if (idx == 5) Flow.open("KMG700");
            if (idx == 6) {
                Request request = new Request();
                request.mode = 0;
                request.secure = true;
                // On success the four limit values are copied into balanceLimits before KMGL00
                // opens, because KMGL01 reads them later.
                request.setOption(true);
                int ret = Net.send("31110", request);
                if (ret == 0) {
                    balanceLimits = new String[4];
                    balanceLimits[0] = Net.response.get("chng_bef_balance_limit");
                    balanceLimits[1] = Net.response.get("chng_bef_charge_limit");
                    balanceLimits[2] = Net.response.get("chng_aft_balance_limit");
                    balanceLimits[3] = Net.response.get("chng_aft_charge_limit");
                    Flow.open("KMGL00");
                } else if (ret == -1) {
                    goHome();
                }
            }
            if (idx == 7) {
                BaseScreen.callerScreen = screenId;
                Flow.open("KMGX00");
            }
            if (idx == 8) {
                BaseScreen.callerScreen = screenId;
                Flow.open("KMGE00");
            }
            if (idx == 9) {
                BaseScreen.callerScreen = screenId;
                Flow.open("KMG102");
            }
        }
        if (screenId == "KMGZ08") {
            // On this screen id 0 opens the inquiry URL rather than going back.
            if (idx == 0) Util.openUrl(Config.getString(App.instance, "INQUIRY_TEL_URL"));
            if (idx == 1) {
                // Passes on the id stored by the KMGZ08 constructor, so KMG102 draws its KMGZ08
                // variant.
                BaseScreen.callerScreen = previousScreen;
                Flow.open("KMG102");
            }
        }
        if (screenId == "KMG410") {
            if (idx == 0) back();
            if (idx == 1) {
                Flow.open("KMG411");
            }
            if (idx == 2) {
                // Fetches the rule text over plain HTTP behind a progress indicator. The status is
                // stored in Net.status so resolveError can turn a failure into a dialog message. A
                // null body becomes "".
                Progress progress = new Progress();
                progress.start(0);
                String ruleUrl = Config.getString(App.instance, "CHANGE_TEXT_URL");
                HttpClient client = new HttpClient();
                Net.status = client.get(ruleUrl);
                ruleText = client.body != null ? Net.decodeText(client.body) : "";
                progress.stop();
                if (Net.status == 0) {
                    Flow.open("rule");
                } else {
                    Net.errorMessage = null;
                    Net.resolveError(Net.status);
                    if (Net.errorMessage == null) Net.errorMessage = "";
                    new Dialog(10, Net.errorMessage).show();
                }
            }
            if (idx == 3) Flow.open("KMG413");
        }
        if (screenId == "KMG411") {
            if (idx == 0) back();
            if (idx == 1) {
                Request request = new Request();
                request.mode = 0;
                request.secure = true;
                request.callback = this;
                int ret = Net.sendWithCard("17110", request);
                if (ret == 0) {
                    Flow.open("KMG412");
                } else if (ret == -1) {
                    goHome();
                } else if (ret == -4) {
                    Flow.open("LEAVE");
                }
            }
            if (idx == 2) Flow.open("KMGB10");
        }
        if (screenId == "KMG412") {
            // Both ids exit the app; idx 1 first deletes the cached password file, so KMG412 can
            // no longer show it.
            if (idx == 0) App.exit();
            if (idx == 1) {
                if (App.instance.getFileStreamPath(CACHE_FILENAME).exists()) {
                    App.instance.deleteFile(CACHE_FILENAME);
                }
                App.exit();
            }
        }
        if (screenId == "KMG413") {
            if (idx == 0) back();
            if (idx == 1) Flow.open("KMGB10");
        }
        if (screenId == "KMGX00") {
            if (idx == 0) back();
            else {
                // Open the selected campaign's URL
                String targetUrl = campaignList.get(idx - 1).url;
                if (targetUrl == null || "".equals(targetUrl.trim())) {
                    targetUrl = "about:blank";
                }
                Util.openUrl(targetUrl);
            }
        }
        if (screenId == "KMGE00") {
            if (idx == 0) goHome();
        }
        if (screenId == "KMGL00") {
            // Ids 0 and 2 go back and id 1 opens the confirm screen. Rule links start at id 3, so
            // idx 3 opens RULE_URL1 and idx 5 opens RULE_URL3.
            if (idx == 0 || idx == 2) {
                back();
            } else if (idx == 1) {
                Flow.open("KMGL01");
            } else {
                // Rule links use ids starting at 3
                String keyName = "WEB_BALANCE_MAX_CHNG_RULE_URL" + (idx - 2);
                Util.openUrl(Config.getString(App.instance, keyName));
            }
        }
        if (screenId == "KMGL01") {
            if (idx == 0) back();
            if (idx == 1) {
                Request request = new Request();
                request.mode = 0;
                request.secure = true;
                int ret = Net.sendWithCard("31120", request);
                if (ret == 0) {
                    // As with the details change, the returned user_inf replaces UserInfo before
                    // KMGL02 completes the flow.
                    if (!UserInfo.parse(Net.response.get("user_inf"))) {
                        Util.error();
                    }
                    Flow.open("KMGL02");
                } else if (ret == -1) goHome();
            }
        }
        if (screenId == "KMG700") {
            if (idx == 0) back();
            if (idx == 1) Flow.open("KMG710");
            if (idx == 2) {
                Request request = new Request();
                request.mode = 0;
                request.secure = true;
                request.setOption(true);
                int result = Net.send("16110", request);
                if (result == 0) {
                    // Stores the balance and the two point values for showPointTransfer before
                    // KMG720 opens.
                    pointValues = new String[3];
                    pointValues[0] = Net.response.get("dl_valid_value_val");
                    pointValues[1] = Net.response.get("pt_rem_val_pckt1");
                    pointValues[2] = Net.response.get("pt_rem_val_pckt2");
                    Flow.open("KMG720");
                }
                if (result == -1) goHome();
            }
            if (idx == 3) {
                Progress progress = new Progress();
                progress.start(0);
                String ruleUrl = Config.getString(App.instance, "REISSUE_TEXT_URL");
                HttpClient client = new HttpClient();
                Net.status = client.get(ruleUrl);
                ruleText = client.body != null ? Net.decodeText(client.body) : "";
                progress.stop();
                if (Net.status == 0) Flow.open("rule");
                else {
                    Net.errorMessage = null;
                    Net.resolveError(Net.status);
                    if (Net.errorMessage == null) Net.errorMessage = "";
                    new Dialog(10, Net.errorMessage).show();
                }
            }
            if (idx == 4) {
                Util.openUrl(Config.getString(App.instance, "INQUIRY_TEL_URL"));
            }
        }
        if (screenId == "KMG710") {
            if (idx == 0) back();
            if (idx == 1) {
                // Reads fields 2 to 7. Indexes 1 and 2 are then set to full-width spaces, because
                // the reissue input has no kanji name fields and those values are still sent to
                // 15110.
                for (int j = 0; j < 6; j++) {
                    waonInputFields[j] = getInput(j + 2);
                }
                waonInputFields[1] = "　";
                waonInputFields[2] = "　";
                // The old card number must be present, numeric and exactly
                // INCHK_WAONNO_DIGIT_CONST digits long, each failure with its own message. The
                // empty branches below only stop on a failing kana or birthday check; this code
                // shows no message for them.
                if (!Util.hasInput(waonInputFields[0])) {
                    Util.showMessage("KMMZ2E");
                } else if (!Util.isNumeric(waonInputFields[0])) {
                    Util.showMessage("KMMZ2G");
                } else if (!Util.isLength(Config.getInt(App.instance, "INCHK_WAONNO_DIGIT_CONST"), waonInputFields[0])) {
                    Util.showMessage("KMMZ2F");
                } else if (!Util.checkKanaSurname(waonInputFields[3])) {
                } else if (!Util.checkKanaName(waonInputFields[4])) {
                } else if (!Util.checkBirthday(waonInputFields[5])) {
                } else {
                    Flow.open("KMG711");
                }
            }
        }
        if (screenId == "KMG711") {
            if (idx == 0) back();
            if (idx == 1) {
                Request request = new Request();
                // modifyFields refers to waonInputFields, so indexes 1 and 2 carry the full-width
                // spaces set by the KMG710 handler.
                request.put("old_waon_no", modifyFields[0]);
                request.put("knj_sname", modifyFields[1]);
                request.put("knj_name", modifyFields[2]);
                request.put("kana_sname", modifyFields[3]);
                request.put("kana_name", modifyFields[4]);
                request.put("birthday", modifyFields[5]);
                request.mode = 0;
                request.secure = true;
                int result = Net.send("15110", request);
                if (result == 0) {
                    Flow.open("KMG712");
                } else if (result == -1) {
                    goHome();
                }
            }
        }
        if (screenId == "KMG720") {
            if (idx == 0) back();
            if (idx == 1) {
                // The card is read again just before sending; a result of 8001 goes home.
                if (Card.read(true) == 8001) {
                    goHome();
                } else {
                    int[] points = Util.getPoints();
                    // For example, a card balance of 45000 plus 10000 is 55000, which exceeds a
                    // REM_VAL_LMT of 50000 and shows KMMZ40. REM_VAL_LMT must be a numeric string,
                    // or parseInt throws.
                    if ((Card.balance + chargeAmounts[0]) > Integer.parseInt(UserInfo.get("REM_VAL_LMT"))) {
                        Util.showMessage("KMMZ40");
                    } else if ((chargeAmounts[1] + chargeAmounts[2] + points[0] + points[1]) > 8000000) {
                        Util.showMessage("KMMZ1P");
                    } else {
                        Request request = new Request();
                        request.mode = 0;
                        request.secure = true;
                        int result = Net.sendWithCard("16120", request);
                        if (result == 0) {
                            Flow.open("KMG721");
                        } else if (result == -1) {
                            goHome();
                        } else if (result == -4) {
                            Flow.open("LEAVE");
                        }
                    }
                }
            }
        }
        if (screenId == "KMGC00" || screenId == "KMGC10") {
            if (idx == 0) back();
            if (idx == 1) {
                // The birthday check runs first. The phone number must then be present, numeric
                // and between 1 and INCHK_TELNO_DIGIT_MAX digits; only then is 19120 sent.
                birthdayTelInput = new String[2];
                for (int j = 0; j < 2; j++) {
                    birthdayTelInput[j] = getInput(j + 2);
                }
                if (!Util.checkBirthday(birthdayTelInput[0])) return;
                String tel = birthdayTelInput[1];
                if (!Util.hasInput(tel)) {
                    Util.showMessage("KMMZ0G");
                } else if (!Util.isNumeric(tel)) {
                    Util.showMessage("KMMZ0I");
                } else if (!Util.isLengthInRange(1, Config.getInt(App.instance, "INCHK_TELNO_DIGIT_MAX"), tel)) {
                    Util.showMessage("KMMZ0H");
                } else {
                    Request request = new Request();
                    request.put("birthday", birthdayTelInput[0]);
                    request.put("tel_no", birthdayTelInput[1]);
                    request.mode = 0;
                    request.secure = true;
                    int result = Net.send("19120", request);
                    if (result == 0) {
                        // The next screen is built directly with the matching id: KMGC10 leads to
                        // KMGC11 and KMGC00 to KMGC01. Its constructor passes birthdayTelInput,
                        // which is already filled at this point, on to showNewPasswordInput.
                        if (screenId == "KMGC10") new WaonScreen("KMGC11").show();
                        else new WaonScreen("KMGC01").show();
                    } else if (result == -1) {
                        goHome();
                    }
                }
            }
        }
        if (screenId == "KMGC01" || screenId == "KMGC11") {
            if (idx == 0) back();
            if (idx == 3) {
                // Both fields are read and cleared before Util.checkNewPassword runs, so they are
                // empty after every attempt.
                String np1 = getInput(1);
                String np2 = getInput(2);
                clearInput(1);
                clearInput(2);
                if (Util.checkNewPassword(np1, np2)) {
                    Request request = new Request();
                    // The birthday and phone number come from resetInput, stored when this screen
                    // was built, and are sent with the encoded new password as 19110.
                    request.put("birthday", resetInput[0]);
                    request.put("tel_no", resetInput[1]);
                    request.put("new_pwd", Util.encodePassword(np1));
                    request.mode = 0;
                    request.secure = true;
                    int ret = Net.send("19110", request);
                    if (ret == 0) {
                        if (screenId == "KMGC11") new WaonScreen("KMGC12").show();
                        else new WaonScreen("KMGC02").show();
                    } else if (ret == -1) {
                        goHome();
                    }
                }
            }
        }
    }
}
