/*
 * Persists each joystick connection's button mappings and byte transform in Android
 * SharedPreferences, exports them to and imports them from line-based XML files in a folder on
 * external storage, and keeps a few app-wide settings. A device's store name is built from the
 * connection's vendor id, product id and device type, with an "HID_" infix when the connection
 * uses a custom buffer, and profile files reuse it as "<profile>_<store>.xml". Loading from a file
 * or a bundled asset takes three steps in order: clearPrefs empties the device store,
 * importPrefsXml copies each parsed line into it, and loadProfilePrefs rebuilds the connection's
 * entries from it. The start* methods hand work to runnables on new threads, static flags make a
 * second save, load or export return at once while one is running, and results reach the user
 * through runnables posted to a main-looper Handler.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class PrefsManager {
    /**
     * Folder directly under the external storage root; export, named load, delete, listing and
     * seeding all build their paths from it.
     */
    public static final String DATA_FOLDER = "USBJoyGoldData";
    private static final String PREFS_TAG = "Prefs";
    private static final boolean debug = false;
    /**
     * Store for the app-wide settings read and written by the getter and setter pairs at the end
     * of the class, separate from the per-device stores.
     */
    static String prefsName = "JoystickCenterGoldDemo";
    /**
     * Bound to the main looper so toasts and result runnables posted from worker threads run on
     * the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Busy flags set and cleared by the methods themselves; a call that finds its flag set returns
     * without doing anything or posting a message, so a second request is dropped rather than
     * queued.
     */
    static boolean savingProfile = false;
    static boolean loadingProfile = false;
    static boolean exportingProfile = false;

    /**
     * Removes every key from the named store and commits synchronously; the load methods call it
     * before importing so the store afterwards holds only keys that came from the imported file.
     */
    public static void clearPrefs(Context c, String storeName) {
        SharedPreferences.Editor prefs = c.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
        prefs.clear();
        prefs.commit();
    }

    /**
     * Rebuilds connection.entries from the device store; a null connection returns with nothing
     * changed. Mapping i reads keys ending in "_i" for i from 0 to button_count - 1, and any
     * missing key falls back to the default given here, e.g. keyCode -1, metaKeyCode 0,
     * deadZonePoint 2.5.
     */
    public static void loadProfilePrefs(Context c, JoystickConnection connection) {
        if (connection == null) {
            return;
        }
        // Example: vendor 1234, product 5678, type 0 gives "JoyPrefsFile_1234_5678_0", or
        // "JoyPrefsFile_HID_1234_5678_0" for a custom-buffer connection; save, export, named load,
        // delete and listing build the same name, so all of them must stay in step.
        String deviceStoreName = !connection.isCustomBuffer ? "JoyPrefsFile_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType : "JoyPrefsFile_HID_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType;
        SharedPreferences prefs = c.getSharedPreferences(deviceStoreName, Context.MODE_PRIVATE);
        // Without a stored length the connection keeps its current pendingBufferSize; a
        // custom-buffer connection is then forced to 64 whatever was stored.
        connection.pendingBufferSize = prefs.getInt("communicationBuffLen", connection.pendingBufferSize);
        if (connection.isCustomBuffer) {
            connection.pendingBufferSize = 64;
        }
        // A store without button_count yields 0, so the loop builds nothing and entries ends up
        // empty.
        int mapCount = prefs.getInt("button_count", 0);
        // Cleared before refilling so that loading twice does not append a second copy of every
        // mapping.
        connection.entries.clear();
        for (int i = 0; i < mapCount; i++) {
            // Each mapping gets a back-reference to the connection and its position, and takes the
            // vendor and product id from the connection; the per-entry vendorID_i and productID_i
            // keys that save writes are not read here.
            ButtonMapping buttonMapping = new ButtonMapping();
            buttonMapping.connection = connection;
            buttonMapping.index = i;
            buttonMapping.vendorId = connection.vendorId;
            buttonMapping.productId = connection.productId;
            buttonMapping.buttonType = prefs.getInt("buttonType_" + i, -1);
            buttonMapping.mouse = prefs.getBoolean("mouse_" + i, false);
            // Bit masks are stored as strings made by BitMaskCodec.encode and turned back into
            // masks with decode before being handed to the setters.
            buttonMapping.setBitMask(BitMaskCodec.decode(prefs.getString("bitMask_" + i, "0000000000000000000000000000000000000000000000000000000000000000")));
            buttonMapping.setSwitchBits(BitMaskCodec.decode(prefs.getString("switchBits_" + i, "0000000000000000000000000000000000000000000000000000000000000000")));
            buttonMapping.keyCode = prefs.getInt("keyCode_" + i, -1);
            buttonMapping.metaKeyCode = prefs.getInt("metaKeyCode_" + i, 0);
            buttonMapping.stickXMin = prefs.getLong("stickXMin_" + i, 0L);
            buttonMapping.stickDeadZoneXmin = prefs.getLong("stickDeadZoneXmin_" + i, 0L);
            buttonMapping.stickXMax = prefs.getLong("stickXMax_" + i, 0L);
            buttonMapping.stickDeadZoneXmax = prefs.getLong("stickDeadZoneXmax_" + i, 0L);
            buttonMapping.stickYMin = prefs.getLong("stickYMin_" + i, 0L);
            buttonMapping.stickDeadZoneYmin = prefs.getLong("stickDeadZoneYmin_" + i, 0L);
            buttonMapping.stickYMax = prefs.getLong("stickYMax_" + i, 0L);
            buttonMapping.stickDeadZoneYmax = prefs.getLong("stickDeadZoneYmax_" + i, 0L);
            buttonMapping.selectedDeadZoneXMinKeyCode = prefs.getInt("selectedDeadZoneXMinKeyCode_" + i, -1);
            buttonMapping.selectedDeadZoneXMaxKeyCode = prefs.getInt("selectedDeadZoneXMaxKeyCode_" + i, -1);
            buttonMapping.selectedDeadZoneYMinKeyCode = prefs.getInt("selectedDeadZoneYMinKeyCode_" + i, -1);
            buttonMapping.selectedDeadZoneYMaxKeyCode = prefs.getInt("selectedDeadZoneYMaxKeyCode_" + i, -1);
            buttonMapping.stickFlipXAxis = prefs.getBoolean("stickFlipXAxis_" + i, false);
            buttonMapping.stickFlipYAxis = prefs.getBoolean("stickFlipYAxis_" + i, false);
            buttonMapping.sliderMax = prefs.getLong("sliderMax_" + i, 0L);
            buttonMapping.sliderDeadZone = prefs.getLong("sliderDeadZone_" + i, 0L);
            buttonMapping.sliderFlipAxis = prefs.getBoolean("sliderFlipAxis_" + i, false);
            buttonMapping.deadZonePoint = prefs.getFloat("deadZonePoint_" + i, 2.5f);
            connection.entries.add(buttonMapping);
        }
        // The transform is stored as text under "byteFilter"; when the key is absent an empty
        // string is passed to deserialize.
        String transformJson = prefs.getString("byteFilter", "");
        connection.transform.deserialize(transformJson);
        // Applied last, after mappings and transform are in place, using pendingBufferSize as
        // possibly overridden above.
        connection.setBufferSize(connection.pendingBufferSize);
    }

    /**
     * Hands the connection to SaveProfileRunnable on a new thread and returns at once.
     */
    public static void startSaveProfileTask(Context c, JoystickConnection connection) {
        SaveProfileRunnable saveProfileRunnable = new SaveProfileRunnable(c, connection);
        new Thread(saveProfileRunnable).start();
    }

    /**
     * Writes every mapping into the device store under the keys loadProfilePrefs reads, plus
     * vendorID_i and productID_i; returns without writing for a null connection or while another
     * save holds the flag.
     */
    public static void saveProfilePrefs(Context c, JoystickConnection connection) {
        if (connection == null) {
            return;
        }
        if (savingProfile) {
            return;
        }
        savingProfile = true;
        String deviceStoreName = !connection.isCustomBuffer ? "JoyPrefsFile_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType : "JoyPrefsFile_HID_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType;
        SharedPreferences.Editor prefs = c.getSharedPreferences(deviceStoreName, Context.MODE_PRIVATE).edit();
        // The custom-buffer override is applied to the connection itself before storing, matching
        // what loadProfilePrefs does.
        if (connection.isCustomBuffer) {
            connection.pendingBufferSize = 64;
        }
        prefs.putInt("communicationBuffLen", connection.pendingBufferSize);
        // The store is not cleared first, so after saving 8 mappings and later 5, keys _5 to _7
        // remain but loadProfilePrefs reads only indices 0 to 4 because button_count is now 5.
        prefs.putInt("button_count", connection.entries.size());
        for (int i = 0; i < connection.entries.size(); i++) {
            prefs.putInt("vendorID_" + i, connection.vendorId);
            prefs.putInt("productID_" + i, connection.productId);
            prefs.putInt("buttonType_" + i, connection.entries.get(i).buttonType);
            prefs.putBoolean("mouse_" + i, connection.entries.get(i).mouse);
            prefs.putString("bitMask_" + i, BitMaskCodec.encode(connection.entries.get(i).getBitMask()));
            prefs.putString("switchBits_" + i, BitMaskCodec.encode(connection.entries.get(i).getSwitchBits()));
            prefs.putInt("keyCode_" + i, connection.entries.get(i).keyCode);
            // A metaKeyCode of -1 is rewritten to 0 on the live mapping as well as in the store,
            // which also equals the default that loadProfilePrefs uses for a missing key.
            if (connection.entries.get(i).metaKeyCode == -1) {
                connection.entries.get(i).metaKeyCode = 0;
            }
            prefs.putInt("metaKeyCode_" + i, connection.entries.get(i).metaKeyCode);
            prefs.putLong("stickXMin_" + i, connection.entries.get(i).stickXMin);
            prefs.putLong("stickDeadZoneXmin_" + i, connection.entries.get(i).stickDeadZoneXmin);
            prefs.putLong("stickXMax_" + i, connection.entries.get(i).stickXMax);
            prefs.putLong("stickDeadZoneXmax_" + i, connection.entries.get(i).stickDeadZoneXmax);
            prefs.putLong("stickYMin_" + i, connection.entries.get(i).stickYMin);
            prefs.putLong("stickDeadZoneYmin_" + i, connection.entries.get(i).stickDeadZoneYmin);
            prefs.putLong("stickYMax_" + i, connection.entries.get(i).stickYMax);
            prefs.putLong("stickDeadZoneYmax_" + i, connection.entries.get(i).stickDeadZoneYmax);
            prefs.putInt("selectedDeadZoneXMinKeyCode_" + i, connection.entries.get(i).selectedDeadZoneXMinKeyCode);
            prefs.putInt("selectedDeadZoneXMaxKeyCode_" + i, connection.entries.get(i).selectedDeadZoneXMaxKeyCode);
            prefs.putInt("selectedDeadZoneYMinKeyCode_" + i, connection.entries.get(i).selectedDeadZoneYMinKeyCode);
            prefs.putInt("selectedDeadZoneYMaxKeyCode_" + i, connection.entries.get(i).selectedDeadZoneYMaxKeyCode);
            prefs.putBoolean("stickFlipXAxis_" + i, connection.entries.get(i).stickFlipXAxis);
            prefs.putBoolean("stickFlipYAxis_" + i, connection.entries.get(i).stickFlipYAxis);
            prefs.putLong("sliderMax_" + i, connection.entries.get(i).sliderMax);
            prefs.putLong("sliderDeadZone_" + i, connection.entries.get(i).sliderDeadZone);
            prefs.putBoolean("sliderFlipAxis_" + i, connection.entries.get(i).sliderFlipAxis);
            prefs.putFloat("deadZonePoint_" + i, connection.entries.get(i).deadZonePoint);
        }
        // Uses the same serialize(true) call as writeProfileXml, so the store and an exported file
        // carry the same transform text.
        String transformJson = connection.transform.serialize(true);
        prefs.putString("byteFilter", transformJson);
        // Synchronous commit; the flag is released only after the data has been written.
        prefs.commit();
        savingProfile = false;
    }

    /**
     * Writes the connection's profile to DATA_FOLDER/<name>_<store>.xml in the line format
     * importPrefsXml reads, posting a toast for missing folder, start, success or failure.
     */
    public static void exportProfileToFile(Context c, JoystickConnection connection, String profileName) {
        if (exportingProfile) {
            return;
        }
        exportingProfile = true;
        try {
            // Strip characters that would break the "<name>_JoyPrefsFile_..." file name scheme
            String safeProfileName = profileName.replace(" ", "").replace("_", "").replace(".", "").replace("/", "").replace("\\", "").replace("\"", "").replace("%", "").replace("?", "").trim();
            // If the folder is missing it is created and checked again; when it still does not
            // exist a toast is posted, the flag released, and nothing is opened.
            if (!dataFolderExists()) {
                ensureDataFolder();
                if (!dataFolderExists()) {
                    mainHandler.post(new SaveDirMissingToast(c));
                    exportingProfile = false;
                    return;
                }
            }
            mainHandler.post(new SavingToast(c));
            String pathsdcardroot = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Example: name "My Pad_1" is stripped to "MyPad1" and the file becomes
            // "MyPad1_JoyPrefsFile_1234_5678_0.xml"; because underscores were removed from the
            // name, listProfileNames can split on "_" and recover "MyPad1".
            String prefsFilename = !connection.isCustomBuffer ? pathsdcardroot + "/" + DATA_FOLDER + "/" + safeProfileName + "_" + ("JoyPrefsFile_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType + ".xml") : pathsdcardroot + "/" + DATA_FOLDER + "/" + safeProfileName + "_" + ("JoyPrefsFile_HID_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType + ".xml");
            // Creates the file or truncates an existing profile of the same name.
            OutputStream currentFile = new FileOutputStream(prefsFilename);
            // writeProfileXml reports failure by returning false instead of throwing, so both
            // outcomes are handled here.
            boolean currentResult = writeProfileXml(currentFile, connection);
            if (!currentResult) {
                // writeProfileXml closes the stream only when it succeeds.
                currentFile.close();
                mainHandler.post(new SaveSdFailedToast(c));
            } else {
                mainHandler.post(new SavedToast(c, safeProfileName));
            }
        } catch (Exception e) {
            // Any exception, such as an unwritable path, ends in the same failure toast, and the
            // flag is still released below.
            mainHandler.post(new SaveSdFailedToast(c));
        }
        exportingProfile = false;
    }

    /**
     * Reads the stream one line per entry and puts each typed key and value into the destination
     * store; the puts are committed only when the end of the stream is reached, returning true. On
     * an exception the stack trace is printed, false is returned, and none of the pending puts are
     * committed.
     */
    public static boolean importPrefsXml(Context c, InputStream inputStream, String destinationPrefs) {
        boolean success = true;
        SharedPreferences.Editor prefs = c.getSharedPreferences(destinationPrefs, Context.MODE_PRIVATE).edit();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    prefs.commit();
                    return success;
                }
                // A line containing "productName" anywhere is skipped entirely.
                if (!line.contains("productName")) {
                    // Rewrite <string name="k">v</string> into the value="..." form so it splits like the other types
                    if (line.startsWith("<string")) {
                        line = line.replace("\">", "\" value=\"").replace("</string>", "\"</string>");
                    }
                    // Example: <int name="keyCode_0" value="29" /> splits on double quotes into
                    // "<int name=", "keyCode_0", " value=", "29", " />", so pieces[1] is the key
                    // and pieces[3] the value; a rewritten string line splits the same way.
                    String[] pieces = line.split("\"");
                    // Lines without at least two quoted parts, such as a blank line, add nothing.
                    if (pieces.length >= 4) {
                        String key = pieces[1];
                        String value = pieces[3];
                        // The type is chosen by the leading tag, which must start in the first
                        // column; an indented line or an unknown tag matches no branch and is
                        // dropped.
                        if (line.startsWith("<long")) {
                            // A malformed number makes valueOf throw, which ends the whole import
                            // below without committing anything.
                            prefs.putLong(key, Long.valueOf(value).longValue());
                        } else if (line.startsWith("<int")) {
                            prefs.putInt(key, Integer.valueOf(value).intValue());
                        } else if (line.startsWith("<boolean")) {
                            // Boolean.valueOf never throws; any text other than "true" in any
                            // letter case becomes false.
                            prefs.putBoolean(key, Boolean.valueOf(value).booleanValue());
                        } else if (line.startsWith("<string")) {
                            prefs.putString(key, value);
                        } else if (line.startsWith("<float")) {
                            prefs.putFloat(key, Float.valueOf(value).floatValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Writes one self-closing typed tag per line for ints, longs, booleans and floats, and element
     * text for strings, in the order header keys, then every entry's keys, then byteFilter. Closes
     * the writer and the stream only on success; on an exception it returns false and leaves the
     * stream to the caller.
     */
    public static boolean writeProfileXml(OutputStream outputStream, JoystickConnection connection) {
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            // Written as the connection holds it; unlike saveProfilePrefs there is no
            // custom-buffer override here.
            writer.write("<int name=\"communicationBuffLen\" value=\"" + connection.pendingBufferSize + "\" />\n");
            writer.write("<int name=\"button_count\" value=\"" + connection.entries.size() + "\" />\n");
            for (int i = 0; i < connection.entries.size(); i++) {
                // Unlike saveProfilePrefs, the ids come from each mapping rather than from the
                // connection.
                writer.write("<int name=\"vendorID_" + i + "\" value=\"" + connection.entries.get(i).vendorId + "\" />\n");
                writer.write("<int name=\"productID_" + i + "\" value=\"" + connection.entries.get(i).productId + "\" />\n");
                writer.write("<int name=\"buttonType_" + i + "\" value=\"" + connection.entries.get(i).buttonType + "\" />\n");
                writer.write("<boolean name=\"mouse_" + i + "\" value=\"" + connection.entries.get(i).mouse + "\" />\n");
                writer.write("<string name=\"bitMask_" + i + "\">" + BitMaskCodec.encode(connection.entries.get(i).getBitMask()) + "</string>\n");
                writer.write("<string name=\"switchBits_" + i + "\">" + BitMaskCodec.encode(connection.entries.get(i).getSwitchBits()) + "</string>\n");
                writer.write("<int name=\"keyCode_" + i + "\" value=\"" + connection.entries.get(i).keyCode + "\" />\n");
                // Same -1 to 0 rewrite as in saveProfilePrefs, applied to the live mapping too.
                if (connection.entries.get(i).metaKeyCode == -1) {
                    connection.entries.get(i).metaKeyCode = 0;
                }
                writer.write("<int name=\"metaKeyCode_" + i + "\" value=\"" + connection.entries.get(i).metaKeyCode + "\" />\n");
                writer.write("<long name=\"stickXMin_" + i + "\" value=\"" + connection.entries.get(i).stickXMin + "\" />\n");
                writer.write("<long name=\"stickDeadZoneXmin_" + i + "\" value=\"" + connection.entries.get(i).stickDeadZoneXmin + "\" />\n");
                writer.write("<long name=\"stickXMax_" + i + "\" value=\"" + connection.entries.get(i).stickXMax + "\" />\n");
                writer.write("<long name=\"stickDeadZoneXmax_" + i + "\" value=\"" + connection.entries.get(i).stickDeadZoneXmax + "\" />\n");
                writer.write("<long name=\"stickYMin_" + i + "\" value=\"" + connection.entries.get(i).stickYMin + "\" />\n");
                writer.write("<long name=\"stickDeadZoneYmin_" + i + "\" value=\"" + connection.entries.get(i).stickDeadZoneYmin + "\" />\n");
                writer.write("<long name=\"stickYMax_" + i + "\" value=\"" + connection.entries.get(i).stickYMax + "\" />\n");
                writer.write("<long name=\"stickDeadZoneYmax_" + i + "\" value=\"" + connection.entries.get(i).stickDeadZoneYmax + "\" />\n");
                writer.write("<int name=\"selectedDeadZoneXMinKeyCode_" + i + "\" value=\"" + connection.entries.get(i).selectedDeadZoneXMinKeyCode + "\" />\n");
                writer.write("<int name=\"selectedDeadZoneXMaxKeyCode_" + i + "\" value=\"" + connection.entries.get(i).selectedDeadZoneXMaxKeyCode + "\" />\n");
                writer.write("<int name=\"selectedDeadZoneYMinKeyCode_" + i + "\" value=\"" + connection.entries.get(i).selectedDeadZoneYMinKeyCode + "\" />\n");
                writer.write("<int name=\"selectedDeadZoneYMaxKeyCode_" + i + "\" value=\"" + connection.entries.get(i).selectedDeadZoneYMaxKeyCode + "\" />\n");
                writer.write("<boolean name=\"stickFlipXAxis_" + i + "\" value=\"" + connection.entries.get(i).stickFlipXAxis + "\" />\n");
                writer.write("<boolean name=\"stickFlipYAxis_" + i + "\" value=\"" + connection.entries.get(i).stickFlipYAxis + "\" />\n");
                writer.write("<long name=\"sliderMax_" + i + "\" value=\"" + connection.entries.get(i).sliderMax + "\" />\n");
                writer.write("<long name=\"sliderDeadZone_" + i + "\" value=\"" + connection.entries.get(i).sliderDeadZone + "\" />\n");
                writer.write("<boolean name=\"sliderFlipAxis_" + i + "\" value=\"" + connection.entries.get(i).sliderFlipAxis + "\" />\n");
                writer.write("<float name=\"deadZonePoint_" + i + "\" value=\"" + connection.entries.get(i).deadZonePoint + "\" />\n");
            }
            String transformJson = connection.transform.serialize(true);
            writer.write("<string name=\"byteFilter\">" + transformJson + "</string>\n");
            // Closing flushes the BufferedWriter; without it the buffered tail of the profile
            // might never reach the stream.
            writer.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands the connection to LoadProfileRunnable on a new thread and returns at once.
     */
    public static void startLoadProfileTask(Context c, JoystickConnection connection) {
        LoadProfileRunnable loadProfileRunnable = new LoadProfileRunnable(c, connection);
        new Thread(loadProfileRunnable).start();
    }

    /**
     * Replaces the device store with the contents of DATA_FOLDER/<profileName>_<store>.xml and
     * rebuilds the connection from it, posting LoadedSdCardRunnable on success and a toast on
     * failure or a missing file.
     */
    public static void loadNamedProfile(USBJoystickCenter refToCenter, Context c, JoystickConnection connection, String profileName) {
        if (loadingProfile) {
            return;
        }
        loadingProfile = true;
        try {
            // Names containing a path separator or NUL are rejected so the path cannot leave the
            // data folder; a null name passes and is concatenated as the text "null".
            if (!isPlainProfileName(profileName)) {
                mainHandler.post(new LoadSdFileNotFoundToast(c, profileName));
                loadingProfile = false;
                return;
            }
            String pathsdcardroot = Environment.getExternalStorageDirectory().getAbsolutePath();
            String prefsFilename = !connection.isCustomBuffer ? pathsdcardroot + "/" + DATA_FOLDER + "/" + profileName + "_" + ("JoyPrefsFile_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType + ".xml") : pathsdcardroot + "/" + DATA_FOLDER + "/" + profileName + "_" + ("JoyPrefsFile_HID_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType + ".xml");
            String deviceStoreName = !connection.isCustomBuffer ? "JoyPrefsFile_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType : "JoyPrefsFile_HID_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType;
            // The store is cleared only once the file is known to exist, so a missing file leaves
            // the current profile untouched.
            if (new File(prefsFilename).exists()) {
                clearPrefs(c, deviceStoreName);
                InputStream fileInputStream = new FileInputStream(prefsFilename);
                // If the import fails the store has already been cleared and its puts were not
                // committed, while the connection is not reloaded and keeps its mappings in
                // memory.
                boolean loadResult = importPrefsXml(c, fileInputStream, deviceStoreName);
                if (loadResult) {
                    loadProfilePrefs(c, connection);
                    mainHandler.post(new LoadedSdCardRunnable(c, profileName, refToCenter, connection));
                } else {
                    mainHandler.post(new LoadFailedSdCardToast(c));
                }
                fileInputStream.close();
            } else {
                // This toast receives the full path, whereas the rejected-name toast above
                // receives only the profile name.
                mainHandler.post(new LoadSdFileNotFoundToast(c, prefsFilename));
                loadingProfile = false;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingProfile = false;
    }

    /**
     * Looks in the asset folder prefs_default for the first file whose name contains the device
     * store name and loads it with the same clear, import, reload sequence; it returns silently
     * when the data folder on external storage does not exist, even though the source is an asset.
     */
    public static void loadDefaultProfile(USBJoystickCenter center, Context c, JoystickConnection connection) {
        if (loadingProfile) {
            return;
        }
        loadingProfile = true;
        try {
            if (!dataFolderExists()) {
                loadingProfile = false;
                return;
            }
            String deviceStoreName = !connection.isCustomBuffer ? "JoyPrefsFile_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType : "JoyPrefsFile_HID_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType;
            AssetManager assets = c.getAssets();
            String[] fileList = assets.list("prefs_default");
            String destFileName = "";
            int i = 0;
            while (true) {
                if (i >= fileList.length) {
                    break;
                }
                // Substring match: "JoyPrefsFile_1234_5678_0" matches
                // "X_JoyPrefsFile_1234_5678_0.xml" but not "JoyPrefsFile_HID_1234_5678_0.xml", and
                // the first match in list order wins.
                if (!fileList[i].contains(deviceStoreName)) {
                    i++;
                } else {
                    destFileName = fileList[i];
                    break;
                }
            }
            // An empty name means no asset matched, so nothing is cleared and no message is
            // posted.
            if (destFileName.compareTo("") != 0) {
                try {
                    clearPrefs(c, deviceStoreName);
                    InputStream fileInputStream = assets.open("prefs_default/" + destFileName);
                    boolean loadResult = importPrefsXml(c, fileInputStream, deviceStoreName);
                    if (loadResult) {
                        loadProfilePrefs(c, connection);
                        mainHandler.post(new LoadedAssetsRunnable(c, destFileName, center, connection));
                    } else {
                        mainHandler.post(new LoadFailedToast(c));
                    }
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        loadingProfile = false;
    }

    /**
     * Hands the connection and profile name to ExportProfileRunnable on a new thread and returns
     * at once.
     */
    public static void startExportProfileTask(Context c, JoystickConnection connection, String destName) {
        ExportProfileRunnable exportProfileRunnable = new ExportProfileRunnable(c, connection, destName);
        new Thread(exportProfileRunnable).start();
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; neither stream is closed here,
     * so the caller owns both.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int readCount = in.read(buffer);
            if (readCount == -1) {
                return;
            } else {
                out.write(buffer, 0, readCount);
            }
        }
    }

    /**
     * Returns false when the source is missing or any step throws, otherwise copies the whole file
     * over a fresh destination and returns true.
     */
    private static boolean copyFile(String oldLocation, String newLocation) {
        FileChannel oldFile = null;
        FileChannel newFile = null;
        try {
            File oldLocationFile = new File(oldLocation);
            if (!oldLocationFile.exists()) {
                return false;
            }
            File newLocationFile = new File(newLocation);
            if (newLocationFile.exists()) {
                // Any existing destination is deleted before it is reopened for writing.
                new File(newLocation).delete();
            }
            try {
                oldFile = new FileInputStream(oldLocation).getChannel();
                newFile = new FileOutputStream(newLocation).getChannel();
                long size = oldFile.size();
                long position = 0;
                // transferTo may move fewer bytes than requested, so the position advances by the
                // returned count until it reaches the source size.
                while (position < size) {
                    position += oldFile.transferTo(position, 67076096, newFile);
                }
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (oldFile != null) {
                    oldFile.close();
                }
                if (newFile != null) {
                    newFile.close();
                }
            }
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Hands center, context and connection to CenterLoadRunnable on a new thread and returns at
     * once.
     */
    public static void startDefaultProfileLoad(USBJoystickCenter center, Context c, JoystickConnection connection) {
        CenterLoadRunnable loadDefaultRunnable = new CenterLoadRunnable(center, c, connection);
        new Thread(loadDefaultRunnable).start();
    }

    /**
     * Hands the arguments to CenterLoadNamedRunnable on a new thread and returns at once.
     */
    public static void startNamedProfileLoad(USBJoystickCenter center, Context c, JoystickConnection connection, String profileName) {
        CenterLoadNamedRunnable loadNamedRunnable = new CenterLoadNamedRunnable(center, c, connection, profileName);
        new Thread(loadNamedRunnable).start();
    }

    /**
     * Runs SdcardSeedTask on a new thread and returns at once.
     */
    public static void startSdcardSeedTask(Context c) {
        SdcardSeedTask seedRunable = new SdcardSeedTask(c);
        new Thread(seedRunable).start();
    }

    /**
     * mkdirs also creates missing parents; its result is not checked, so callers such as
     * exportProfileToFile check dataFolderExists again afterwards.
     */
    public static void ensureDataFolder() {
        File dataFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DATA_FOLDER);
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
            // The false argument grants read permission to all users, not only the owner.
            dataFolder.setReadable(true, false);
        }
    }

    /**
     * True for null and for any name without '/', '\\' or NUL; for example "a/b" and "..\\x" give
     * false while "MyPad" gives true.
     */
    private static boolean isPlainProfileName(String name) {
        return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0);
    }

    /**
     * Deletes DATA_FOLDER/<profileName>_<store>.xml; rejected names and missing files post a
     * toast, a successful delete posts nothing, and every exception is swallowed.
     */
    public static void deleteProfileFile(Context c, JoystickConnection connection, String profileName) {
        try {
            if (!isPlainProfileName(profileName)) {
                mainHandler.post(new DeleteFailedToast(c, profileName));
                return;
            }
            String pathsdcardroot = Environment.getExternalStorageDirectory().getAbsolutePath();
            String prefsFilename = !connection.isCustomBuffer ? pathsdcardroot + "/" + DATA_FOLDER + "/" + profileName + "_" + ("JoyPrefsFile_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType + ".xml") : pathsdcardroot + "/" + DATA_FOLDER + "/" + profileName + "_" + ("JoyPrefsFile_HID_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType + ".xml");
            if (!new File(prefsFilename).exists()) {
                mainHandler.post(new DeleteFailedToast(c, prefsFilename));
            } else {
                new File(prefsFilename).delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only checks that the path exists; it does not check that it is a directory.
     */
    public static boolean dataFolderExists() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DATA_FOLDER).exists();
    }

    /**
     * Creates the data folder when needed and copies each file from the asset folder prefs_sdcard
     * into it, skipping files already present so user changes to them survive; exceptions from
     * listing are logged.
     */
    public static void seedDataFolder(Context c) {
        try {
            if (!dataFolderExists()) {
                ensureDataFolder();
            }
            String pathsdcardroot = Environment.getExternalStorageDirectory().getAbsolutePath();
            String destDir = pathsdcardroot + "/" + DATA_FOLDER;
            AssetManager assets = c.getAssets();
            String[] fileList = assets.list("prefs_sdcard");
            // An empty asset list copies nothing and also skips the deletions below.
            if (fileList.length != 0) {
                // Copy bundled profiles that are not on the storage yet
                for (int i = 0; i < fileList.length; i++) {
                    File newDefaultProfileFile = new File(destDir + "/" + fileList[i]);
                    if (!newDefaultProfileFile.exists()) {
                        // Both streams are closed on success and on an I/O error.
                        try (InputStream in = assets.open("prefs_sdcard/" + fileList[i]);
                             OutputStream out = new FileOutputStream(destDir + "/" + fileList[i])) {
                            copyStream(in, out);
                            out.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // These two files are deleted after the copy loop, so even when the asset list
                    // contains these names they end up absent from the folder.
                    new File(destDir + "/PSX-1Player_JoyPrefsFile_2064_1_0.xml").delete();
                    new File(destDir + "/PSX-2Players_JoyPrefsFile_2064_1_0.xml").delete();
                } catch (Exception e2) {
                }
            }
        } catch (Exception e3) {
            Log.e("", e3.getMessage());
        }
    }

    /**
     * Returns the sorted profile names found in the data folder for this connection's store name;
     * if the folder is missing, listFiles returns null, the loop throws, and the empty list is
     * returned.
     */
    public static ArrayList listProfileNames(JoystickConnection connection) {
        ArrayList profileList = new ArrayList();
        try {
            String prefsFilenameToSearch = !connection.isCustomBuffer ? "JoyPrefsFile_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType : "JoyPrefsFile_HID_" + connection.vendorId + "_" + connection.productId + "_" + connection.deviceType;
            String pathsdcardroot = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(pathsdcardroot + "/" + DATA_FOLDER + "/");
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Example: "MyPad1_JoyPrefsFile_1234_5678_0.xml" contributes "MyPad1"; a file
                // starting with "_" yields an empty first piece and is skipped, and two files with
                // the same leading name give duplicate entries.
                if (files[i].getName().contains(prefsFilenameToSearch)) {
                    // The profile name is the part before the first underscore
                    String str = files[i].getName();
                    String[] pieces = str.split("_");
                    if (pieces[0].compareTo("") != 0) {
                        profileList.add(pieces[0]);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(profileList);
        return profileList;
    }

    /**
     * Returns the stored float setting, or 1.5 when it was never set; the paired setter commits
     * synchronously to the same key.
     */
    public static float getWiiSensitivity(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getFloat("wii_sensivity", 1.5f);
    }

    public static void setWiiSensitivity(Context c, float sensitivity) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putFloat("wii_sensivity", sensitivity);
        sharedPref.commit();
    }

    /**
     * Returns the stored mode, or 0 when never set.
     */
    public static int getAutoSearchGamepadMode(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt("auto_search_gamepad_mode", 0);
    }

    public static void setAutoSearchGamepadMode(Context c, int mode) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putInt("auto_search_gamepad_mode", mode);
        sharedPref.commit();
    }

    /**
     * This and the following boolean getters return false for a key that was never set; each
     * setter writes one key and commits synchronously.
     */
    public static boolean isAutoSearchWifiDirect(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("auto_search_wifidirect", false);
    }

    public static void setAutoSearchWifiDirect(Context c, boolean value) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putBoolean("auto_search_wifidirect", value);
        sharedPref.commit();
    }

    public static boolean isAutoSearchJ2t(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("auto_search_j2t", false);
    }

    public static void setAutoSearchJ2t(Context c, boolean value) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putBoolean("auto_search_j2t", value);
        sharedPref.commit();
    }

    public static boolean isAutoSearchUsbHid(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("auto_search_usbhhid", false);
    }

    public static void setAutoSearchUsbHid(Context c, boolean value) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putBoolean("auto_search_usbhhid", value);
        sharedPref.commit();
    }

    public static boolean isAutoSearchOption(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("auto_search_option", false);
    }

    public static void setAutoSearchOption(Context c, boolean value) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putBoolean("auto_search_option", value);
        sharedPref.commit();
    }

    /**
     * The offset setters and getters share the settings store; both offsets default to 0.
     */
    public static void setOffsetX(Context c, int offset_x) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putInt("offset_x", offset_x);
        sharedPref.commit();
    }

    public static void setOffsetY(Context c, int offset_y) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putInt("offset_y", offset_y);
        sharedPref.commit();
    }

    public static int getOffsetX(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt("offset_x", 0);
    }

    public static int getOffsetY(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt("offset_y", 0);
    }

    /**
     * Stores the current wall-clock time in milliseconds.
     */
    public static void saveLastRunTime(Context c) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putLong("itt", System.currentTimeMillis());
        sharedPref.commit();
    }

    /**
     * Returns 0 when no run time has been saved yet.
     */
    public static long getLastRunTime(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getLong("itt", 0L);
    }

    /**
     * Written with a synchronous commit so the value is on disk before the method returns.
     */
    public static void setManualQuit(Context c, boolean value) {
        SharedPreferences.Editor sharedPref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        sharedPref.putBoolean("manual_quit", value);
        sharedPref.commit();
    }

    public static boolean isManualQuit(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("manual_quit", false);
    }
}
