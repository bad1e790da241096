/*
 * Holds the Firestore collection and field names shared across the app, plus two date formats.
 * Both formats use the US locale, so month and AM/PM text stay in English: hmaFormat gives, for
 * example, "Mar 05 02:30 PM" on a 12-hour clock, and dmFormat gives "Mar 05".
 */
package com.oblero.mobilefibre.messenger;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Константы проекта
 */
final public class Const {
    public static final String kUsersKey = "users";
    public static final String kContactsKey = "contacts";
    public static final String kChatsKey = "chats";
    public static final String kMessagesKey = "messages";
    public final static String kLastSeenKey = "lastseen";
    public final static String kOnlineKey = "online";
    public final static String kMembersKey = "members";
    public static final String kTopicsFeed = "topic";
    public static final String kDateKey = "date";


    public final static SimpleDateFormat hmaFormat = new SimpleDateFormat("MMM dd hh:mm aa", Locale.US);
    public final static SimpleDateFormat dmFormat = new SimpleDateFormat("MMM dd", Locale.US);
}
