import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Global settings and profile storage backed by RecordStore.
 */
public final class SettingsStore {

    // ===== Current profile =====

    public static String appName;
    public static String nick;
    public static String altNick;
    public static String realName;
    public static int port;
    public static String server;
    public static String password;
    public static String ident;
    public static String charset;
    public static String kickMessage;
    public static String quitMessage;

    // ===== Boolean toggle settings (stored order) =====

    public static boolean showStatus;
    public static boolean showJoinPart;
    public static boolean showNotices;
    public static boolean vibrateOnHighlight;
    public static boolean showTimestamps;
    public static boolean autoReconnect;
    public static boolean logEnabled;
    public static boolean hideServerMessages;
    public static boolean sortUsers;
    public static boolean ctcpReplies;
    public static boolean soundEnabled;
    public static boolean flashWindow;
    public static boolean showAway;
    public static boolean showMotd;
    public static boolean showWhois;
    public static boolean showModeChanges;
    public static boolean showInvites;
    public static boolean showKicks;
    public static boolean compactLists;
    public static boolean dccAutoAccept, dccAutoResume, dccLogging;
    public static boolean ignoreEnabled, lightsEnabled, showDccNotices;

    public static int lightsTimeout;
    public static int lightsLevel;
    public static int textColor;
    /** Colors as "r,g,b" strings */
    public static String colorHighlight, colorForeground, colorBackground, colorNick;

    // ===== Text fields and misc =====
    public static int vibrateDuration, soundVolume;

    public static boolean notifyEnabled, notifyLogging, awayAutoReply;

    /** Sound file names */
    public static String infoSound, actionSound, messageSound;

    public static boolean confirmQuit, confirmClose, confirmKick, confirmBan, confirmDcc, confirmIgnore, confirmClear;

    public static int    reconnectDelay;
    public static int    connectTimeout = 30, connectRetries = 10, historySize, fontSize;

    public static int    touchMode, floodLimit;

    public static String profileName, quitFormat, messageFormat, timeFormat;
    public static String versionString, pongReply, finger, timeZone, nickFormat, separator;
    public static String userInfo, userLimit, ctcpFormat, banMask;

    public static int sortMode;
    public static String statusFormat;

    // ===== User aliases =====

    /** Alias command table */
    public static String[] aliases;
    /** Whether aliases are enabled */
    public static boolean aliasesEnabled;

    // Internal persistence
    /** Record ids of the profiles, parallel to the profile name list */
    private static int[] recordIds;
    /** Currently selected profile index; -1 if none */
    static int selectedIndex = -1;

    // Files / versions

    /** RecordStore names (settings and profiles) */
    private final static String CONFIG_FILENAME = "mirc.cfg";
    private final static String PROFILE_FILENAME = "mirc.prof";
    /** Format versions, used to read older stored data */
    private static int configVersion, profileVersion, profileFormatVersion;

    // Extra values stored with each profile
    private static boolean[] optionFlags = {false, false, false};
    private static int[] optionNumbers = {0, 0};
    private static String[] optionStrings = {"", ""};

    // Extra values stored with the settings
    private static int[] colorCodes = {0, 0, 0, 0, 0};
    private static boolean[] extraFlags = {false, false, false, false, false, false, false, false, false, false};
    private static String[] extraStrings = {"", "", ""};

    /**
     * Reset all settings to factory defaults.
     */
    public static void resetDefaults() {
        showStatus = false;
        showJoinPart = true;
        showNotices = true;
        vibrateOnHighlight = false;
        showTimestamps = true;
        autoReconnect = true;
        logEnabled = false;
        hideServerMessages = false;
        sortUsers = true;
        ctcpReplies = false;
        soundEnabled = false;
        flashWindow = true;
        showAway = true;
        showMotd = true;
        showWhois = true;
        showModeChanges = true;
        showInvites = false;
        showKicks = false;
        compactLists = true;
        lightsTimeout = 30;
        lightsLevel = 60;
        colorHighlight = "100,100,255";
        colorForeground = "10,30,30";
        colorBackground = "250,250,250";
        colorNick = "10,30,30";
        textColor = 1;
        ignoreEnabled = false;
        lightsEnabled = false;
        showDccNotices = false;
        dccAutoAccept = false;
        dccAutoResume = false;
        dccLogging = false;
        notifyEnabled = false;
        notifyLogging = false;
        awayAutoReply = false;
        vibrateDuration = 1000;
        soundVolume = 20;
        infoSound = "info.mp3";
        actionSound = "action.mp3";
        messageSound = "mess.mp3";
        confirmQuit = true;
        confirmClose = true;
        confirmKick = true;
        confirmBan = true;
        confirmDcc = true;
        confirmIgnore = true;
        confirmClear = false;
        reconnectDelay = 60;
        historySize = 100;
        fontSize = 8;
        touchMode = 1;
        floodLimit = 1;
        profileName = "";
        quitFormat = "%me%";
        messageFormat = "%nick% : %o%";
        versionString = "TeenZ-IRC";
        pongReply = "Pong!";
        finger = "";
        timeZone = "GMT +7";
        nickFormat = "%me%";
        separator = "|sibugh";
        userInfo = "";
        userLimit = "Unlimited";
        ctcpFormat = "%c%10%c%10\u00ab%c%11%nick%%c%10\u00bb%o% %s0-%";
        banMask = "*!*@* ";
        sortMode = 0;
        timeFormat = "(h:m)";
        statusFormat = "";
    }

    /**
     * Seed the default alias table.
     */
    public static void initAliases() {
        aliasesEnabled = false;
        aliases = new String[40];
        for (int i = 0; i < 40; i++) aliases[i] = "";
        aliases[0] = "/obr";     aliases[1] = "/ScreenUp";
        aliases[2] = "/obr\r\n/say Wb %tempbuf%"; aliases[3] = "/PageUp";
        aliases[4] = "/PrevWindow"; aliases[5] = "/message";
        aliases[6] = "/NextWindow"; aliases[7] = "/ScreenDown";
        aliases[8] = "/obr\r\n/say Tq %tempbuf%"; aliases[9] = "/PageDown";
        aliases[10] = "/favourites"; aliases[11] = "/copy -";
        aliases[12] = "/copy -a";    aliases[13] = "/say kahskahskhakshkahskhakshkahs. . .";
        aliases[14] = "/lyba";    aliases[16] = "/clear";
        aliases[17] = "/nameslist";  aliases[18] = "/obr\r\n/kick %chan% %tempbuf% %b%%c%04BUZZ!!!%c%%b%";
        aliases[19] = "/obr\r\n/ban 3 %tempbuf%\r\n/kick %chan% %tempbuf% %b%%c%04GetOut!!!%c%%b%";
        aliases[21] = "/copy -c";   aliases[22] = "/copy -ac";   aliases[23] = "/copy -cz";
        aliases[29] = "/clock";
    }

    /**
     * Read a persisted integer from the "mirc.bar" store.
     * If the record cannot be read, an empty record is added.
     *
     * @return last stored value or 0 if unavailable
     */
    public static int readBarValue() {
        int value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("mirc.bar", true);
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));
            value = in.readInt();
            in.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                RecordStore store = RecordStore.openRecordStore("mirc.bar", true);
                byte[] empty = new byte[0];
                store.addRecord(empty, 0, empty.length);
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    /**
     * Persist an integer to the "mirc.bar" store.
     *
     * @param value value to store; 0 is ignored
     */
    public static void saveBarValue(int value) {
        if (value == 0) return;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(value);
            byte[] data = buffer.toByteArray();
            out.close();
            buffer.close();
            RecordStore store = RecordStore.openRecordStore("mirc.bar", true);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Load all settings and profiles. If the store header is missing,
     * both stores are recreated with the current defaults.
     */
    public static void loadConfig() {
        resetDefaults();
        initAliases();
        try {
            RecordStore storeCfg = RecordStore.openRecordStore(CONFIG_FILENAME, true);
            String pointer;
            try {
                byte[] rec = storeCfg.getRecord(1);
                pointer = new DataInputStream(new ByteArrayInputStream(rec)).readUTF();
            } catch (Exception ex) {
                pointer = "";
            }
            int start = pointer.indexOf(CONFIG_FILENAME + "#");
            if (start >= 0 && pointer.indexOf(':') > start) {
                configVersion = StringUtil.parseInt(
                        pointer.substring(pointer.indexOf('#') + 1, pointer.indexOf(':')));
            } else configVersion = 0;
            if (configVersion > 0) {
                String rest = pointer.substring(pointer.indexOf(':') + 1);
                int m = rest.indexOf(PROFILE_FILENAME + "#");
                if (m < 0) profileVersion = 0;
                else profileVersion = StringUtil.parseInt(rest.substring(rest.indexOf('#') + 1));
            }
            if (configVersion == 0 || profileVersion == 0) {
                storeCfg.closeRecordStore();
                try {
                    RecordStore.deleteRecordStore(CONFIG_FILENAME);
                    RecordStore.deleteRecordStore(PROFILE_FILENAME);
                } catch (Exception ignored) {
                }
                storeCfg = RecordStore.openRecordStore(CONFIG_FILENAME, true);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(buf);
                configVersion = 17;
                profileVersion = 1;
                o.writeUTF(CONFIG_FILENAME + "#" + 17 + ":" + PROFILE_FILENAME + '#' + 1);
                byte[] data = buf.toByteArray();
                o.close();
                storeCfg.addRecord(data, 0, data.length);
                byte[] empty = new byte[0];
                storeCfg.addRecord(empty, 0, empty.length);
                storeCfg.addRecord(empty, 0, empty.length);
                saveSelectedIndex();
                saveSettings();
            } else {
                DataInputStream idx = new DataInputStream(new ByteArrayInputStream(storeCfg.getRecord(2)));
                selectedIndex = idx.readInt();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(storeCfg.getRecord(3)));
                showStatus = in.readBoolean();
                showJoinPart = in.readBoolean();
                showNotices = in.readBoolean();
                vibrateOnHighlight = in.readBoolean();
                showTimestamps = in.readBoolean();
                autoReconnect = in.readBoolean();
                if (configVersion >= 2) logEnabled = in.readBoolean();
                if (configVersion >= 4) hideServerMessages = in.readBoolean();
                if (configVersion >= 7) sortUsers = in.readBoolean();
                if (configVersion >= 12) ctcpReplies = in.readBoolean();
                if (configVersion >= 14) soundEnabled = in.readBoolean();
                if (configVersion >= 15) flashWindow = in.readBoolean();
                if (configVersion >= 13) showAway = in.readBoolean();
                if (configVersion >= 16) showMotd = in.readBoolean();
                if (configVersion >= 10) showWhois = in.readBoolean();
                if (configVersion >= 8) showModeChanges = in.readBoolean();
                if (configVersion >= 12) showInvites = in.readBoolean();
                if (configVersion >= 12) showKicks = in.readBoolean();
                if (configVersion >= 9) compactLists = in.readBoolean();
                if (configVersion >= 8) {
                    ignoreEnabled = in.readBoolean();
                    lightsEnabled = in.readBoolean();
                    lightsTimeout = in.readInt();
                    lightsLevel = in.readInt();
                    colorHighlight = in.readUTF();
                    colorForeground = in.readUTF();
                    colorBackground = in.readUTF();
                    colorNick = in.readUTF();
                    textColor = in.readInt();
                }
                if (configVersion >= 5) {
                    dccAutoAccept = in.readBoolean();
                    dccAutoResume = in.readBoolean();
                    if (configVersion >= 6) dccLogging = in.readBoolean();
                    notifyEnabled = in.readBoolean();
                    notifyLogging = in.readBoolean();
                    awayAutoReply = in.readBoolean();
                    showDccNotices = in.readBoolean();
                    vibrateDuration = in.readInt();
                    soundVolume = in.readInt();
                    infoSound = in.readUTF();
                    actionSound = in.readUTF();
                    messageSound = in.readUTF();
                }
                if (configVersion >= 11) {
                    confirmQuit = in.readBoolean();
                    confirmClose = in.readBoolean();
                    confirmKick = in.readBoolean();
                    confirmBan = in.readBoolean();
                    confirmDcc = in.readBoolean();
                    confirmIgnore = in.readBoolean();
                    confirmClear = in.readBoolean();
                }
                reconnectDelay = in.readInt();
                historySize = in.readInt();
                if (configVersion >= 3) fontSize = in.readInt();
                if (configVersion >= 10) touchMode = in.readInt();
                if (!StringUtil.hasTouchScreen()) touchMode = 0;
                if (configVersion >= 5) floodLimit = in.readInt();
                in.readUTF();
                profileName = in.readUTF();
                quitFormat = in.readUTF();
                messageFormat = in.readUTF();
                statusFormat = in.readUTF();
                timeFormat = in.readUTF();
                versionString = in.readUTF();
                pongReply = in.readUTF();
                finger = in.readUTF();
                timeZone = in.readUTF();
                nickFormat = in.readUTF();
                separator = in.readUTF();
                userInfo = in.readUTF();
                userLimit = in.readUTF();
                ctcpFormat = in.readUTF();
                banMask = in.readUTF();
                sortMode = in.readInt();
                if (configVersion >= 15) {
                    for (int i = 0; i < 40; i++) aliases[i] = in.readUTF();
                    aliasesEnabled = in.readBoolean();
                }
                for (int i = 0; i < 10; i++) extraFlags[i] = in.readBoolean();
                for (int i = 0; i < 5; i++) colorCodes[i] = in.readInt();
                for (int i = 0; i < 3; i++) extraStrings[i] = in.readUTF();
                in.close();
            }
            storeCfg.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadProfileNames();
        loadProfile(selectedIndex);
    }

    /**
     * Load or initialize the profile index.
     *
     * @return array of profile names (null if reading fails)
     */
    // profile list
    public static String[] loadProfileNames() {
        String[] names = null;
        try {
            RecordStore store = RecordStore.openRecordStore(PROFILE_FILENAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[4], 0, 4);
                recordIds = new int[0];
                names = new String[0];
            } else {
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));
                store.closeRecordStore();
                int n = in.readInt();
                names = new String[n];
                recordIds = new int[n];
                for (int i = 0; i < names.length; i++) {
                    names[i] = in.readUTF();
                    recordIds[i] = in.readInt();
                }
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Load one profile by zero-based index and apply to in-memory settings.
     * Handles the "\u0001" version marker before the profile name.
     *
     * @param index index into the profile list (defaults only if out of range)
     */
    public static void loadProfile(int index) {
        appName = "mIRC";
        nick = "";
        altNick = "";
        realName = mIRC.getDefaultRealName();
        port = StringUtil.parseInt(mIRC.strings.lookup("PortDef", null, true));
        ident = mIRC.getDefaultIdent();
        server = "TeenZ";
        password = "";
        charset = "Windows-1251";
        kickMessage = "";
        quitMessage = "";
        if (index < 0 || index >= recordIds.length) return;
        try {
            int rid = recordIds[index];
            RecordStore store = RecordStore.openRecordStore(PROFILE_FILENAME, false);
            if (rid > 0) {
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(rid)));
                profileFormatVersion = 0;
                appName = in.readUTF();
                if (!appName.equals("") && appName.length() > 2 && appName.charAt(0) == '\u0001') {
                    profileFormatVersion = appName.charAt(1);
                    appName = appName.substring(2);
                }
                nick = in.readUTF();
                altNick = in.readUTF();
                realName = in.readUTF();
                port = in.readInt();
                ident = StringUtil.replaceToken(in.readUTF(), "%n%", ";");
                server = in.readUTF();
                password = in.readUTF();
                kickMessage = in.readUTF();
                quitMessage = in.readUTF();
                if (profileFormatVersion >= 1) charset = in.readUTF();
                for (int i = 0; i < 3; i++) optionFlags[i] = in.readBoolean();
                for (int i = 0; i < 2; i++) optionNumbers[i] = in.readInt();
                for (int i = 0; i < 2; i++) optionStrings[i] = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new profile row and persist.
     */
    public static void addProfile() {
        saveProfile(recordIds.length);
    }

    /**
     * Save the profile at index (adds/updates) and rewrites the store header
     * when profileVersion is below 1.
     *
     * @param index 0-based profile index or new index to append
     */
    public static void saveProfile(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(PROFILE_FILENAME, false);
            updateProfileIndex(store, index, appName);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(buf);
            o.writeUTF("\u0001" + '\u0001' + appName);
            o.writeUTF(nick);
            o.writeUTF(altNick);
            o.writeUTF(realName);
            o.writeInt(port);
            o.writeUTF(ident);
            o.writeUTF(server);
            o.writeUTF(password);
            o.writeUTF(kickMessage);
            o.writeUTF(quitMessage);
            o.writeUTF(charset);
            for (int i = 0; i < 3; i++) o.writeBoolean(optionFlags[i]);
            for (int i = 0; i < 2; i++) o.writeInt(optionNumbers[i]);
            for (int i = 0; i < 2; i++) o.writeUTF(optionStrings[i]);
            byte[] data = buf.toByteArray();
            o.close();
            store.setRecord(recordIds[index], data, 0, data.length);
            store.closeRecordStore();
            if (profileVersion < 1) saveConfigPointers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Write the store header with the current format versions.
     */
    private static void saveConfigPointers() {
        try {
            RecordStore store = RecordStore.openRecordStore(CONFIG_FILENAME, true);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(buf);
            o.writeUTF(CONFIG_FILENAME + "#" + 17
                    + ":" + PROFILE_FILENAME + '#' + 1);
            byte[] data = buf.toByteArray();
            store.setRecord(1, data, 0, data.length);
            o.close();
            buf.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the profile at index and update the index record.
     *
     * @param index 0-based profile index
     */
    public static void deleteProfile(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(PROFILE_FILENAME, false);
            store.deleteRecord(recordIds[index]);
            updateProfileIndex(store, index, null);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maintain the profile index: rename, append, or delete a name.
     * Clamps selectedIndex to the new profile count.
     *
     * @param store open profile RecordStore
     * @param index index to modify; out of range appends a new entry
     * @param name  new name; null to delete slot
     */
    private static void updateProfileIndex(RecordStore store, int index, String name)
            throws IOException, RecordStoreException {
        boolean append = false;
        byte[] data = store.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        int n = in.readInt();
        if (name == null && index >= 0 && index < n) {
            n--;
            recordIds = new int[n];
        } else if (index < 0 || index >= n) {
            n++;
            recordIds = new int[n];
            append = true;
        } else if (name == null) return;
        out.writeInt(n);
        int i;
        for (i = 0; i < n; i++) {
            if (i == n - 1 && append) break;
            if (i == index) {
                if (name != null) {
                    in.readUTF();
                    out.writeUTF(name);
                    recordIds[i] = in.readInt();
                    out.writeInt(recordIds[i]);
                } else {
                    in.readUTF();
                    in.readInt();
                    out.writeUTF(in.readUTF());
                    recordIds[i] = in.readInt();
                    out.writeInt(recordIds[i]);
                }
            } else {
                out.writeUTF(in.readUTF());
                recordIds[i] = in.readInt();
                out.writeInt(recordIds[i]);
            }
        }
        if (append) {
            out.writeUTF(name);
            recordIds[i] = store.getNextRecordID();
            out.writeInt(recordIds[i]);
            store.addRecord(new byte[0], 0, 0);
        }
        data = buf.toByteArray();
        in.close();
        out.close();
        store.setRecord(1, data, 0, data.length);
        if (selectedIndex >= recordIds.length) selectedIndex = recordIds.length - 1;
    }

    /**
     * Persist selected profile index.
     */
    public static void saveSelectedIndex() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(buf);
            o.writeInt(selectedIndex);
            byte[] data = buf.toByteArray();
            o.close();
            buf.close();
            RecordStore store = RecordStore.openRecordStore(CONFIG_FILENAME, true);
            store.setRecord(2, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialize all settings to the main config record and
     * rewrite the store header if configVersion is older.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(buf);
            o.writeBoolean(showStatus);
            o.writeBoolean(showJoinPart);
            o.writeBoolean(showNotices);
            o.writeBoolean(vibrateOnHighlight);
            o.writeBoolean(showTimestamps);
            o.writeBoolean(autoReconnect);
            o.writeBoolean(logEnabled);
            o.writeBoolean(hideServerMessages);
            o.writeBoolean(sortUsers);
            o.writeBoolean(ctcpReplies);
            o.writeBoolean(soundEnabled);
            o.writeBoolean(flashWindow);
            o.writeBoolean(showAway);
            o.writeBoolean(showMotd);
            o.writeBoolean(showWhois);
            o.writeBoolean(showModeChanges);
            o.writeBoolean(showInvites);
            o.writeBoolean(showKicks);
            o.writeBoolean(compactLists);
            o.writeBoolean(ignoreEnabled);
            o.writeBoolean(lightsEnabled);
            o.writeInt(lightsTimeout);
            o.writeInt(lightsLevel);
            o.writeUTF(colorHighlight);
            o.writeUTF(colorForeground);
            o.writeUTF(colorBackground);
            o.writeUTF(colorNick);
            o.writeInt(textColor);
            o.writeBoolean(dccAutoAccept);
            o.writeBoolean(dccAutoResume);
            o.writeBoolean(dccLogging);
            o.writeBoolean(notifyEnabled);
            o.writeBoolean(notifyLogging);
            o.writeBoolean(awayAutoReply);
            o.writeBoolean(showDccNotices);
            o.writeInt(vibrateDuration);
            o.writeInt(soundVolume);
            o.writeUTF(infoSound);
            o.writeUTF(actionSound);
            o.writeUTF(messageSound);
            o.writeBoolean(confirmQuit);
            o.writeBoolean(confirmClose);
            o.writeBoolean(confirmKick);
            o.writeBoolean(confirmBan);
            o.writeBoolean(confirmDcc);
            o.writeBoolean(confirmIgnore);
            o.writeBoolean(confirmClear);
            o.writeInt(reconnectDelay);
            o.writeInt(historySize);
            o.writeInt(fontSize);
            if (!StringUtil.hasTouchScreen()) touchMode = 0;
            o.writeInt(touchMode);
            o.writeInt(floodLimit);
            o.writeUTF("");
            o.writeUTF(profileName);
            o.writeUTF(quitFormat);
            o.writeUTF(messageFormat);
            o.writeUTF(statusFormat);
            o.writeUTF(timeFormat);
            o.writeUTF(versionString);
            o.writeUTF(pongReply);
            o.writeUTF(finger);
            o.writeUTF(timeZone);
            o.writeUTF(nickFormat);
            o.writeUTF(separator);
            o.writeUTF(userInfo);
            o.writeUTF(userLimit);
            o.writeUTF(ctcpFormat);
            o.writeUTF(banMask);
            o.writeInt(sortMode);
            for (int i = 0; i < 40; i++) o.writeUTF(aliases[i]);
            o.writeBoolean(aliasesEnabled);
            for (int i = 0; i < 10; i++) o.writeBoolean(extraFlags[i]);
            for (int i = 0; i < 5; i++) o.writeInt(colorCodes[i]);
            for (int i = 0; i < 3; i++) o.writeUTF(extraStrings[i]);
            byte[] data = buf.toByteArray();
            o.close();
            buf.close();
            RecordStore store = RecordStore.openRecordStore(CONFIG_FILENAME, true);
            store.setRecord(3, data, 0, data.length);
            store.closeRecordStore();
            if (configVersion < 17) saveConfigPointers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
