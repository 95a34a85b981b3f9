package com.zenratra.expenses;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title and text of a bank, card or wallet notification, in Arabic or English, as a
 * transaction: the amount written next to a currency, its direction, and where known the
 * currency's ISO code, the merchant and the channel.
 */
final class TxParser {

    static final class Tx {
        boolean ok;
        double amount;
        String currency;
        boolean outflow;
        String merchant;
        String channel;
    }

    private static final int CI = Pattern.CASE_INSENSITIVE;

    /** Each ISO code with the other forms that name it. */
    private static final String[][] CURRENCIES = {
        {"EGP", "egp|(?<![a-z])l\\.?e(?![a-z])|\u062c\u0646\u064a\u0647|\u062c\\.\u0645"},
        {"USD", "usd|\\$|\u062f\u0648\u0644\u0627\u0631"},
        {"EUR", "eur|\u20ac|\u064a\u0648\u0631\u0648"},
        {"SAR", "sar|\u0631\u064a\u0627\u0644"},
        {"AED", "aed|\u062f\u0631\u0647\u0645"},
        {"KWD", "kwd"}, {"GBP", "gbp|\u00a3"}, {"QAR", "qar"}, {"BHD", "bhd"}, {"OMR", "omr"}, {"JOD", "jod"},
    };

    /** Channels in the order they are tried: an InstaPay transfer is "instapay", not "transfer". */
    private static final String[][] CHANNELS = {
        {"instapay", "insta ?pay|[\u0627\u0625]\u0646\u0633\u062a\u0627 ?\u0628\u0627\u064a"},
        {"atm", "\\batm\\b|\u0635\u0631\u0627\u0641"},
        {"wallet", "wallet|\\bcash\\b|\u0645\u062d\u0641\u0638"},
        {"card", "card|\u0628\u0637\u0627\u0642"},
        {"transfer", "transfer|\u062a\u062d\u0648\u064a\u0644"},
    };

    /** Dates, times and phone numbers, and the digits after a card or account word. */
    private static final Pattern DATE_TIME_PHONE = Pattern.compile(
            "\\d{1,4}[/-]\\d{1,2}(?:[/-]\\d{1,4})?|\\d{1,2}\\.\\d{1,2}\\.\\d{2,4}|\\d{1,2}:\\d{2}(?::\\d{2})?|\\+?\\d{9,}");
    private static final Pattern CARD_DIGITS = Pattern.compile(
            "((?:\\*|#|(?<![a-z])x|ending(?: in| with)?|card(?: no\\.?| number)?|account|acct|\u0628\u0637\u0627\u0642\\S*|\u062d\u0633\u0627\u0628\\S*|\u0645\u0646\u062a\u0647\\S*|\u0631\u0642\u0645)[\\s:.*#x\u0628\u0640-]*)\\d+", CI);

    private static final Pattern NOT_TX = Pattern.compile(
            "\\b(?:otp|one[- ]time|verification|password)\\b|\u0631\u0645\u0632|\u0643\u0648\u062f|\u0643\u0644\u0645\u0629 (?:\u0627\u0644)?\u0645\u0631\u0648\u0631", CI);
    /** Group 1 is debit wording, group 2 credit wording; the first one written wins. */
    private static final Pattern DIRECTION = Pattern.compile(
            "(\\b(?:debited|charged|purchased?|paid|withdrawn|withdrawal|sent|transferred to|spent)\\b"
            + "|\u062e\u0635\u0645|\u0633\u062d\u0628|\u0634\u0631\u0627\u0621|\u062f\u0641\u0639|\u062a\u062d\u0648\u064a\u0644 [\u0625\u0627]\u0644\u0649)"
            + "|(\\b(?:credited|received|deposit(?:ed)?|refund(?:ed)?)\\b|[\u0625\u0627]\u064a\u062f\u0627\u0639|\u0627\u0633\u062a\u0644\u0627\u0645|[\u0625\u0627]\u0636\u0627\u0641\u0629|\u0627\u0633\u062a\u0631\u062f\u0627\u062f|\u062a\u062d\u0648\u064a\u0644 \u0648\u0627\u0631\u062f)", CI);

    private static final String NUM = "(\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)";
    private static final String CUR;
    static {
        StringBuilder all = new StringBuilder();
        for (String[] c : CURRENCIES) all.append(all.length() == 0 ? "" : "|").append(c[1]);
        CUR = "((?<![a-z])(?:" + all + "))";
    }
    /** A number with a currency before it (groups 1, 2) or after it (groups 3, 4). */
    private static final Pattern AMOUNT = Pattern.compile(CUR + "\\s*" + NUM + "|" + NUM + "\\s*" + CUR, CI);

    /** The name runs until the next punctuation, masked number or keyword. */
    private static final String NAME = "\\s+(.+?)\\s*(?=[|,;!?()\\n\u061b\u060c]|\\.(?!\\w)|\\s(?:on|with|using|via|for|to|card|avl|available|balance|ref)\\b"
            + "|\\s(?:(?:\u0641\u064a|\u0645\u0646|\u0628|\u0628\u062a\u0627\u0631\u064a\u062e|\u0631\u0635\u064a\u062f|\u0627\u0644\u0631\u0635\u064a\u062f|\u0639\u0628\u0631|\u0628\u0627\u0633\u062a\u062e\u062f\u0627\u0645)(?!\\S)|\u0628\u0637\u0627\u0642)|$)";
    private static final Pattern MERCHANT_OUT = Pattern.compile("(?:\\bat\\b|(?<!\\S)(?:\u0644\u062f\u0649|\u0639\u0646\u062f))" + NAME, CI);
    private static final Pattern MERCHANT_IN = Pattern.compile("(?:\\bfrom\\b|(?<!\\S)\u0645\u0646)" + NAME, CI);

    static Tx parse(String title, String text) {
        Tx tx = new Tx();
        StringBuilder sb = new StringBuilder();
        for (char ch : ((title == null ? "" : title) + "\n" + (text == null ? "" : text)).toCharArray()) {
            if (ch >= '\u0660' && ch <= '\u0669') ch = (char) (ch - '\u0660' + '0');
            else if (ch >= '\u06f0' && ch <= '\u06f9') ch = (char) (ch - '\u06f0' + '0');
            else if (ch == '\u066c') ch = ',';
            else if (ch == '\u066b') ch = '.';
            sb.append(ch);
        }
        String s = DATE_TIME_PHONE.matcher(sb).replaceAll("|");
        s = CARD_DIGITS.matcher(s).replaceAll("$1|");
        if (NOT_TX.matcher(s).find()) return tx;

        Matcher a = AMOUNT.matcher(s);
        Matcher d = DIRECTION.matcher(s);
        if (!a.find() || !d.find()) return tx;
        boolean before = a.group(1) != null;
        tx.amount = Double.parseDouble((before ? a.group(2) : a.group(3)).replace(",", ""));
        String cur = before ? a.group(1) : a.group(4);
        for (String[] c : CURRENCIES) {
            if (Pattern.compile(c[1], CI).matcher(cur).find()) { tx.currency = c[0]; break; }
        }
        tx.outflow = d.group(1) != null;
        Matcher m = (tx.outflow ? MERCHANT_OUT : MERCHANT_IN).matcher(s);
        if (m.find()) tx.merchant = m.group(1).trim();
        for (String[] c : CHANNELS) {
            if (Pattern.compile(c[1], CI).matcher(s).find()) { tx.channel = c[0]; break; }
        }
        tx.ok = true;
        return tx;
    }
}
