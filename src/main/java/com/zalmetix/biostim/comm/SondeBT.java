/*
 * Runs an external BLE helper process, reads the text frames it prints, and turns them into shared
 * static readings for several Bluetooth devices (sonde, Biomoov, BioPod, Blueback, Inner Up).
 * start() launches three threads: lanceExe spawns the helper and hands its streams to is/os, read
 * accumulates bytes and cuts out <...> frames, and monitor counts down inactivity and per-device
 * timeouts once per second. Each frame passes a CRC check in decodeBuffer, then decodeTrame routes
 * it by its first field to the matching decoder, which updates fields, connection states and UI.
 * Commands go back to the helper as single bytes through commandeBLEConnect, and stop() tears
 * everything down and resets every state.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.configuration.BalanceConfig;
import com.zalmetix.biostim.view.configuration.BiopodTest;
import com.zalmetix.biostim.view.main.listViewController;
import com.zalmetix.biostim.view.programme.ProgListController;
import com.zalmetix.biostim.view.programme.TarageController;
import com.zalmetix.biostim.view.programme.bfb.AnimationAPA;
import com.zalmetix.biostim.view.programme.bfb.AnimationBalance;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackAnimation;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import javafx.application.Platform;

public abstract class SondeBT {
    /**
     * Takes the value 1 or 2 from the last "C" frame of those types; stop() puts it back to 0.
     */
    public static int sondeBT = 0;
    /**
     * Each battery field stays at -1 until a frame reports a value, and stop() resets it to -1;
     * decodeTrame also treats batteryBlueback != -1 as a sign that a Blueback is connected.
     */
    public static int batterySonde = -1;
    public static int levelSonde1 = 0;
    public static int levelSonde2 = 0;

    public static int batteryBioPod = -1;

    public static double biopodA;
    public static double biopodB;

    /**
     * Both buffers are replaced by new empty instances when startBioPodRaw or startBioPodRaw2 is
     * sent.
     */
    public static RawDataBioPod rawBiopodA= new RawDataBioPod();
    public static RawDataBioPod rawBiopodB= new RawDataBioPod();

    public static int batteryBiomoov = -1;
    public static double balanceX;
    public static double balanceY;

    public static double balanceV=0;
    public static double biomoovGonioX;
    public static double biomoovGonioY;
    public static double biomoovGonioZ;
    public static double biomoovGonio=0;

    public static int batteryBlueback = -1;
    public static int levelBlueback = 0;
    public static boolean bluebackCalibre = false;

    public static int innerupBatt = -1;

    /**
     * Connection states: 0 means stopped, 1 means started but no data yet, and each data receipt
     * moves the state up by one, to at most 3; a value of 2 or more means data has arrived.
     */
    public static int connectionSonde = 0;
    public static int connectionBiomoov = 0;
    public static int connectionBioPod = 0;
    public static int connectionBlueback = 0;
    public static int connectionInnerUp = 0;

    /**
     * Countdowns that are reloaded with timeOutBT on each received frame and decremented once per
     * monitor pass; checkDevice stops everything when one goes negative on a connected device.
     */
    private static int dataReceivedSonde;
    private static int dataReceivedBiomoov;
    private static int dataReceivedBioPod;

    /**
     * Helper process streams set by lanceExe; while is is null, read() sleeps one second per pass.
     */
    private static InputStream is = null;
    private static OutputStream os = null;

    /**
     * All states are set to 1 before the threads start, because read and monitor loop only while
     * connectionSonde != 0. The three threads run concurrently, so read keeps sleeping until
     * lanceExe has assigned is.
     */
    public static void start() {
        if(connectionSonde != 0) return;
        if(! isOsCompatible()) {
            Utils.popupAlert(TransientConfig.translate("BT_impossible_OS"));
            return;
        }

        Utils.debugInfo("Démarrage du service BLEconnect");
        connectionSonde = 1;
        setConnectionBiomoov(1);
        connectionBioPod = 1;
        connectionBlueback=1;
        connectionInnerUp=1;
        new Thread(SondeBT::read).start();
        new Thread(SondeBT::monitor).start();
        new Thread(SondeBT::lanceExe).start();
    }

    /**
     * Matches the lowercased os.name, so "Windows 10" gives true and "Linux" gives false.
     */
    public static boolean isOsCompatible() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("windows 10") || os.contains("windows 11") || os.contains("mac os x");
    }

    /**
     * Resets all state even when nothing was running, then refreshes the UI. It ends the running
     * program if that program uses a Bluetooth channel or an APA or Balance animation; otherwise
     * it leaves the BalanceConfig page for home.
     */
    public static void stop() {
        if(connectionSonde!=0) {
            Utils.debugInfo("Stop service BLEconnect");
            is = null;
            if (os != null) {
                try {
                    // The kill command is sent and followed by a 250 ms pause so the helper can
                    // receive it before osKill force-ends the process.
                    commandeBLEConnect(ActionBLEConnect.kill);
                    Thread.sleep(250);
                } catch (Exception e) {e.printStackTrace();}
                os = null;
            }
            osKill();
        }
        connectionSonde = 0;
        setConnectionBiomoov(0);
        connectionBioPod = 0;
        connectionBlueback=0;
        connectionInnerUp=0;
        batterySonde = -1;
        batteryBiomoov = -1;
        batteryBlueback = -1;
        batteryBioPod = -1;
        bluebackCalibre=false;
        sondeBT=0;
        // changeBTStatus is called on the current thread, while page changes go through
        // Platform.runLater.
        Main.menu.changeBTStatus();
        if(Main.currentController instanceof listViewController) {
            Platform.runLater(Main.menu::goToHome);
        }

        boolean isAPAOrBalance = false;
        if (Main.currentController instanceof BiofeedbackController) {
            BiofeedbackAnimation animation = ((BiofeedbackController) Main.currentController).biofeedbackAnimation;
            isAPAOrBalance = animation instanceof AnimationAPA || animation instanceof AnimationBalance;
        }
        if (Main.progEnCours != null &&(
                Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB1())
                || Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB2())
                || isAPAOrBalance)) {
            Main.telecommandeStop();
        } else if (Main.currentController instanceof BalanceConfig) {
            Platform.runLater(() -> Main.menu.goToHome() );
        }
    }

    /**
     * Any leftover helper is killed first, so a single instance runs at a time. The command line
     * is the executable followed by every saved BLE address, each preceded by a space, so
     * addresses A and B give osExe()+" A B". On any failure an alert is shown and stop() resets
     * everything.
     */
    private static void lanceExe() {
        try {
            Main.menu.changeBTStatus();
            osKill();
            String cmd = "";
            // Addresses are added in the map's iteration order.
            for (Map.Entry<Integer, String> ble: Main.getConfig().lastAddrBLE.entrySet()) {
                cmd = cmd + " "+ble.getValue();
            }
            Process p = Runtime.getRuntime().exec(osExe() +cmd);
            // The helper's error output is copied out, its standard output becomes the frame
            // source for read(), and its input receives commands.
            Utils.copyToOut(p.getErrorStream());
            is = p.getInputStream();
            os = p.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.popupAlert(TransientConfig.translate("noBleConnect", osExe()));
            stop();
        }
    }

    /**
     * Force-ends the helper by process name and waits for the kill command to finish; errors are
     * only printed.
     */
    private static void osKill() {
        try {
            String cmd;
            if (Computer.isMac()) {
                cmd = "killall -9 MacBle";
            } else {
                cmd = "taskkill /F /IM BLEconnect.exe";
            }
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The Mac binary path is relative to the working directory, while the Windows one is absolute
     * under appData.
     */
    private static String osExe() {
        if(Computer.isMac())
            return "./MacBle";
        else
            return Computer.absolutePath + "appData/BLEconnect.exe";
    }

    /**
     * One pass per second. The countdown starts at 600 passes and is reset whenever a program uses
     * a Bluetooth channel, the Biomoov is connected (state 2 or more) or the BiopodTest page is
     * open; otherwise stop() runs after about 600 idle passes.
     */
    private static void monitor() {
        int countdownActivite = 600; // * 1 seconde
        while(connectionSonde!=0) {
            try {
                // test de l'activité
                if(Main.progEnCours != null && (Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB1())
                        || Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB2()))  || (connectionBiomoov >= 2)
                        || Main.currentController instanceof BiopodTest)
                    countdownActivite = 600;
                else {
                    // stop() sets connectionSonde to 0, so the loop ends after this pass.
                    if(--countdownActivite < 0) {
                        Utils.debugInfo("deconnexion de la sonde BT pour inactivité prolongée");
                        stop();
                    }
                }

                // test timeout
                checkDevice(connectionSonde, --dataReceivedSonde, "Sonde BT");
                checkDevice(connectionBiomoov, --dataReceivedBiomoov, "Biomoov");
                checkDevice(connectionBioPod, --dataReceivedBioPod, "BioPod");

                Utils.sleep(1000);
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    /**
     * When a device has delivered data (state 2 or more) and its countdown has dropped below zero,
     * every connection is stopped. The popup appears only when the state is exactly 2, that is
     * after a single data receipt.
     */
    private static void checkDevice(int connection, int dataReceived, String name) {
        if(connection>=2 && dataReceived < 0) {
            if(connection == 2) {
                Utils.popupAlert(TransientConfig.translate("BT_sonde_appairee"));
            }
            Utils.debugInfo("deconnexion %s (aucune donnée reçue)", name);
            stop();
        }
    }

    private static String trameTemp = "";
    /**
     * Reads up to 256 bytes, maps each byte to a char from 0 to 255, appends the result to
     * trameTemp and decodes any complete frames. End of stream means the helper has closed, so
     * everything stops; any exception, including one thrown out of decodeBuffer, also calls
     * stop().
     */
    private static void read() {
        trameTemp = "";
        while(connectionSonde!=0) {
            try {
                if (is != null) {
                    byte[] bread = new byte[256];
                    int nb = is.read(bread);
                    if (nb != -1) {
                        char[] cread = new char[nb];
                        for (int i = 0; i < nb; i++) {
                            // Negative bytes are shifted up, so byte -62 becomes char 194.
                            if (bread[i] >= 0)
                                cread[i] = (char) bread[i];
                            else
                                cread[i] = (char) (bread[i] + 256);
                        }

                        // trameTemp holds partial frames across reads until their closing '>'
                        // arrives.
                        trameTemp += new String(cread);
                        decodeBuffer();
                    } else {
                        stop();
                        break;
                    }
                } else Utils.sleep(1000);
            }  catch (Exception e) {
                e.printStackTrace();
                Utils.debugInfo("perte de COM avec BLEconnect : " + e);
                stop();
            }
        }
    }

    /**
     * Extracts every complete <...> frame in the buffer. Text before '<' is dropped, a buffer
     * without '<' is cleared, and an unfinished frame is kept for the next read. For frames not
     * starting with '@', the four hex characters before '>' are the CRC of the text between '<'
     * and them: for <XYZ1234>, 0x1234 is compared with calculate_crc("XYZ"), and decodeTrame still
     * receives XYZ1234.
     */
    private static void decodeBuffer() {
        boolean continu = true;
        while (continu) {
            continu = false;
            int posDeb = trameTemp.indexOf('<');
            if (posDeb >= 0) {
                // Trimming makes '<' index 0, so posFin and the substrings count from it.
                trameTemp = trameTemp.substring(posDeb);
                int posFin = trameTemp.indexOf('>');
                if (posFin >= 0) {
                    String trame = trameTemp.substring(1, posFin);
                    boolean crcOK = true;
                    if(trame.charAt(0) != '@') {
                        // CRC digits that are not hex, or a frame too short to hold them, throw
                        // out to read(), which then calls stop().
                        int crc = Integer.parseInt(trameTemp.substring(posFin - 4, posFin), 16);
                        crcOK = crc == calculate_crc(trameTemp.substring(1, posFin - 4));
                    }
                    if(crcOK)
                        decodeTrame(trame);
                    else
                        Utils.debugInfo("CRC incorrect, trame ignorée : %s", trame);
                    // The handled frame is removed whatever the CRC result, and the loop looks for
                    // another one.
                    trameTemp = trameTemp.substring(posFin + 1);
                    continu = true;
                }
            } else trameTemp = "";
        }
    }


    /**
     * Computes a 16-bit checksum over the string's bytes in the platform default charset. It
     * starts from 0xFFFF and applies the swap, XOR and shift steps to each byte; the result is
     * compared with the four hex digits of a frame.
     */
    private static int calculate_crc(String trame) {

        byte[] buffer = trame.getBytes();
        int crc = 0xFFFF;          // initial value

        for (byte b : buffer) {
            // Example: 0x12AB becomes 0xAB12.
            crc = ((crc<<8)&0xffff) | ((crc>>>8)&0xffff); // byte swap des 16 bits de crc
            crc ^= b&0xff;                // XOR de l'octet courant dans l'octet de poids faible
            // Folds the high nibble of the low byte back into the low byte.
            crc ^= (crc&0xff) >> 4;
            crc ^= (crc<<12)&0xffff;           // décalage de 12 bits
            crc ^= ((crc&0xff)<<5)&0xffff;     // multiplier par 32
        }

        // Keeps the result within 0 to 0xFFFF, the range of four hex digits.
        crc &=0xffff;

        return crc;
    }

    /**
     * Helper messages ('@') are printed to the console, except "Device trouve" messages, which are
     * hidden once any device is connected. Other frames are split on ';' and field 0 picks the
     * decoder. Any exception from missing fields or bad numbers is printed here, so a bad frame
     * does not stop reading.
     */
    private static void decodeTrame(String trame) {
        try {
            if(trame.charAt(0)=='@') {
                if (trame.contains("Device trouve")
                        && (connectionSonde >= 2
                        || connectionBiomoov >= 2
                        || connectionBioPod >= 2
                        || batteryBlueback != -1
                        || connectionInnerUp >= 2))
                    return;
                System.out.format("    BLEconnect : %s%n", trame.substring(1));
                return;
            }
            String[] decoupe = trame.split(";");
            switch (decoupe[0]) {
                // Connection frame: field 1 is the device type and field 2 its address.
                case "C":
                    int type = Integer.parseInt(decoupe[1]);
                    switch (type) {
                        case 1:
                        case 2:
                            sondeBT = type;
                            dataReceivedSonde();
                            break;
                        case 3:
                            dataReceivedBiomoov();
                            break;
                        case 4:
                            // The Blueback state moves from 1 to 2 only once. Field 3 is the
                            // battery level, and a non-zero field 4 calls bluebackEnCharge, which
                            // stops every connection.
                            if (connectionBlueback == 1) {
                                connectionBlueback = 2;
                                if(Main.currentController instanceof listViewController) {
                                    Platform.runLater(Main.menu::goToHome);
                                }
                            }
                            batteryBlueback = Integer.parseInt(decoupe[3]);
                            Utils.debugInfo("Connexion Blueback OK. Bat = %d", batteryBlueback);
                            bluebackCalibre=false;
                            Main.menu.changeBTStatus();

                            // test si connecté au chargeur
                            if (Integer.parseInt(decoupe[4]) != 0)
                                SondeBT.bluebackEnCharge();
                            break;
                        case 5:
                            dataReceivedBioPod();
                            break;
                        case 6:
                            if (connectionInnerUp == 1) {
                                connectionInnerUp = 2;
                            }
                            // Inner Up gets a fixed battery value of 50, not one read from the
                            // frame.
                            innerupBatt = 50;
                            Utils.debugInfo("Connexion Inner Up OK");
                            Main.menu.changeBTStatus();
                            break;
                    }
                    // mise a jour de l'adressesonde
                    Main.getConfig().setLastAddrBLE(type, decoupe[2]);
                    break;
                case "S":
                    setBatterySonde(decoupe[1]);
                    levelSonde1 = Integer.parseInt(decoupe[2]);
                    if(levelSonde1 > 30000) levelSonde1 = 0;
                    levelSonde2 = Integer.parseInt(decoupe[3]);
                    // Logs while the state is still 2, before dataReceivedSonde below moves it to
                    // 3.
                    if(connectionSonde == 2) Utils.debugInfo("Connexion sonde OK. Bat = %d", batterySonde);
                    dataReceivedSonde();
                    break;
                case "B":
                    decodeTrameBiomoov(decoupe);
                    break;
                // P0 sets only the battery. P1 also refreshes the BioPod timeout, while P2 does
                // not; a field of 1234 gives 12.34.
                case "P0":
                    setBatteryBioPod(decoupe[1]);
                    break;
                case "P1":
                    decodeTrameBioPod(decoupe);
                    break;
                case "P2":
                    biopodB = Integer.parseInt(decoupe[1]) / 10. / 10.;
                    break;
                // R1 data also goes to BioPodBrut; R2 feeds only buffer B.
                case "R1":
                    BioPodBrut.addData(decoupe[1]);
                    rawBiopodA.decodeRawBioPod(decoupe);
                    break;
                case "R2":
                    rawBiopodB.decodeRawBioPod(decoupe);
                    break;
                case "K":
                    decodeTrameBlueback(trame,decoupe);
                    break;
                case "V":
                    SondeBT.bluebackEnCharge();
                    break;
                // Error frame: codes 2, 1 and 4 each show their own message, and any other code,
                // including 0 and 3, shows the hardware message.
                case "Z":
                    Utils.debugInfo("trame erreur BLEConnect : " + trame);
                    switch(decoupe[1]) {
                        case "2":
                            Utils.popupAlert(TransientConfig.translate("activer_BT") );
                            break;
                        case "1":
                            Utils.popupAlert(TransientConfig.translate("BT_impossible_OS"));
                            break;
                        case "4":
                            Utils.popupAlert(TransientConfig.translate("BT_Mac_interdit"));
                            break;
                        case "0":
                        case "3":
                        default :
                            Utils.popupAlert(TransientConfig.translate("BT_impossible_HW"));
                    } break;
                default:
                    Utils.debugInfo("trame BLEconnect inconnue : " + trame);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The order of the constants is the protocol: each command is sent as ordinal + 97, so
     * debutCalibration sends 97 ('a') and kill, at ordinal 7, sends 104 ('h'). Inserting or
     * reordering constants changes the bytes sent.
     */
    public enum ActionBLEConnect {
        debutCalibration,
        finCalibration,
        debutAcquisition,
        finAcquisition,
        forceCalibPatient,
        forceDecalibPatient,
        readCalibration,
        kill,
        startBBUsb,
        stopBBUsb,
        startInnerUpUsb,
        stopInnerUpUsb,
        startInnerUpAcquisition,
        startBioPodRaw,
        stopBioPodRaw,
        startBioPodRaw2,
        stopBioPodRaw2,
    }

    public static void bluebackEnCharge() {
        Utils.popupAlert(TransientConfig.translate("blueback_en_charge"));
        SondeBT.stop();
    }

    /**
     * Starting a raw acquisition first replaces the matching buffer, so getTamponRaw cannot return
     * samples from an earlier run. When the helper is not running, os is null and the write fails
     * inside the try, so the call has no effect.
     */
    public static void commandeBLEConnect(ActionBLEConnect actionBLEConnect) {
        try {
            // demande d'acquisition rawData : on repart d'un tampon vide
            if (actionBLEConnect == SondeBT.ActionBLEConnect.startBioPodRaw) {
                SondeBT.rawBiopodA = new SondeBT.RawDataBioPod();
            }
            if (actionBLEConnect == SondeBT.ActionBLEConnect.startBioPodRaw2) {
                SondeBT.rawBiopodB = new SondeBT.RawDataBioPod();
            }
            os.write(actionBLEConnect.ordinal() + 97);
            os.flush();
        } catch (Exception e) {
        }
    }

    /**
     * MC carries the level plus a detachment flag. EC carries a bit mask: bit 0 set (pb 3, for
     * example) triggers detachment handling, while otherwise (pb 2) the mask goes to the
     * calibration page, if that page is open.
     */
    public static void decodeTrameBlueback(String trame,String[] decoupe){
        switch(decoupe[1]) {
            case "MC":
                levelBlueback = Integer.parseInt(decoupe[2]);
                if(Integer.parseInt(decoupe[3])!=0)
                    bluebackDecollee();
                break;
            case "EC":
                int pb = Integer.parseInt(decoupe[2]);
                Utils.debugInfo("trame reçue : %s", trame);
                if((pb & 1) != 0)
                    bluebackDecollee();
                else if(Main.currentController instanceof TarageController)
                    ((TarageController)Main.currentController).retourCalibBlueback(pb);
                else
                    Utils.debugInfo("retour calib recu hors page de tarage => non traité");
                break;
            default:
                Utils.debugInfo("trame reçue : %s", trame);
                break;
        }
    }

    /**
     * The running program is stopped before the alert is shown and the Bluetooth connections are
     * closed.
     */
    private static void bluebackDecollee() {
        Main.telecommandeStop();
        Utils.popupAlert(TransientConfig.translate("blueback_decollee") );
        SondeBT.stop();
    }

    /**
     * The UI is refreshed only when the value changes, and through runLater, because this runs on
     * the read thread.
     */
    private static void setBatterySonde(String strBatt) {
        int new_batt = Integer.parseInt(strBatt);
        if (new_batt != batterySonde) {
            batterySonde = new_batt;
            Platform.runLater(()-> Main.menu.updateBattSonde());
        }
    }

    private static void setBatteryBiomoov(String strBatt) {
        int new_batt = Integer.parseInt(strBatt);
        if (new_batt != batteryBiomoov) {
            batteryBiomoov = new_batt;
            Platform.runLater(()-> Main.menu.updateBattBiomoov());
        }
    }

    private static void setBatteryBioPod(String strBatt) {
        int new_batt = Integer.parseInt(strBatt);
        if (new_batt != batteryBioPod) {
            batteryBioPod = new_batt;
            Platform.runLater(()-> Main.menu.updateBattBioPod());
        }
    }

    /**
     * Reloads the timeout and moves the state from 1 to 2 and from 2 to 3, where it stays.
     */
    private static void dataReceivedSonde() {
        dataReceivedSonde = Main.getConfig().timeOutBT;
        if(connectionSonde == 1 || connectionSonde == 2) {
            connectionSonde++;
            Main.menu.changeBTStatus();
        }
    }

    /**
     * Returns to home when the state crosses into or out of 3 while the list view or the Balance
     * program list is shown; 2 to 3 and 3 to 0 trigger it, 1 to 2 does not.
     */
    private static void setConnectionBiomoov(int connectionBiomoov) {
        if(SondeBT.connectionBiomoov != connectionBiomoov){    // test si on change de type de connexion
            if((connectionBiomoov == 3) != (SondeBT.connectionBiomoov==3)) // si on bascule sur ou hors calibré
                if(Main.currentController instanceof listViewController
                    || (Main.currentController instanceof ProgListController) && Main.getCategorie().equals("Balance") )
                    Platform.runLater(() -> Main.menu.goToHome());
            SondeBT.connectionBiomoov = connectionBiomoov;
        }
    }

    /**
     * lastReceptBiomoov = 0 means no earlier frame; the reference vector starts as (0,0,1).
     */
    private static long lastReceptBiomoov = 0;
    private static double refGonioX = 0;
    private static double refGonioY = 0;
    private static double refGonioZ = 1;
    /**
     * Field 1 is the battery level and fields 2 to 10 fill matrix indexes 0 to 8. Timeout and
     * state are updated before parsing, so a frame with fewer fields still refreshes the timeout
     * and then throws into decodeTrame's catch.
     */
    private static void decodeTrameBiomoov(String[] decoupe) {
        setBatteryBiomoov(decoupe[1]);
        if(connectionBiomoov==2){
            Utils.debugInfo("Connexion biomoov OK. Bat = %d", batteryBiomoov);
        }
        dataReceivedBiomoov();

        ArrayList<Integer> matrix = new ArrayList<>();
        for(int i=2; i<11; i++) {
            matrix.add(Integer.parseInt(decoupe[i]));
        }
        // Integer arithmetic with the multiplication first: 8192*1000/16384 gives 500.
        int balx = matrix.get(6)*1000/16384;
        int baly = matrix.get(7)*1000/16384;

        // Components are divided by 16384. as doubles, so 8192 gives 0.5.
        biomoovGonioX = matrix.get(0)/16384.;
        biomoovGonioY = matrix.get(3)/16384.;
        biomoovGonioZ = matrix.get(6)/16384.;

        long now = System.currentTimeMillis();
        if(lastReceptBiomoov != 0) {
            // Updated only when more than 10 ms have passed. Speed is 10 times the distance over
            // the elapsed ms: dx 30 and dy 40 over 20 ms give 10*50/20 = 25. Closer frames leave
            // balanceX, balanceY and the time they were taken at unchanged.
            if(now - lastReceptBiomoov > 10) {// calcul de la vitesse de deplacement du centre
                double dx = balx-balanceX;
                double dy = baly-balanceY;
                balanceV = 10.*Math.sqrt(dx*dx + dy*dy)/(now - lastReceptBiomoov);
                balanceX = balx;
                balanceY = baly;
                lastReceptBiomoov = now;
            }
        } else
            lastReceptBiomoov = now;

        // rotation relative au dernier point de référence
        double scalaire = biomoovGonioX*refGonioX + biomoovGonioY*refGonioY + biomoovGonioZ*refGonioZ;
        double biomoov2 = biomoovGonioX*biomoovGonioX + biomoovGonioY*biomoovGonioY + biomoovGonioZ*biomoovGonioZ;
        double ref2 = refGonioX*refGonioX + refGonioY*refGonioY + refGonioZ*refGonioZ;
        scalaire /= Math.sqrt(biomoov2*ref2);
        biomoovGonio = Math.acos(scalaire)*180/Math.PI;
    }

    /**
     * Makes the current vector the reference, so the next angle starts near 0.
     */
    public static void setRefGonio() {
        refGonioX = biomoovGonioX;
        refGonioY = biomoovGonioY;
        refGonioZ = biomoovGonioZ;
    }

    /**
     * Goes through setConnectionBiomoov so that reaching state 3 runs the home-navigation check.
     */
    private static void dataReceivedBiomoov() {
        dataReceivedBiomoov = Main.getConfig().timeOutBT;
        if (connectionBiomoov < 3) {
            setConnectionBiomoov(connectionBiomoov + 1);
            Main.menu.changeBTStatus();
        }
    }

    /**
     * Same reload and state steps as the sonde, with no page navigation.
     */
    private static void dataReceivedBioPod() {
        dataReceivedBioPod = Main.getConfig().timeOutBT;
        if(connectionBioPod<3) {
            connectionBioPod++;
            Main.menu.changeBTStatus();
        }
    }

    private static void decodeTrameBioPod(String[] decoupe) {
        if(connectionBioPod==2) {
            Utils.debugInfo("Connexion biopod OK");
        }
        dataReceivedBioPod();

        // A field of 1234 gives 12.34.
        biopodA=Integer.parseInt(decoupe[1])/10./10.;
    }



    /**
     * Holds a ring buffer of up to 16384 samples decoded from hex payloads and tracks a frame
     * counter to measure losses. A counter gap empties the buffer, so getTamponRaw returns only
     * gap-free samples. Both methods are synchronized because the read thread writes while other
     * threads read.
     */
    public static class RawDataBioPod {
        /**
         * Static, so it is shared by both instances; when true, the last 8 hex characters of each
         * payload are a counter and are not samples.
         */
        public static boolean octetTournant = true;

        private int stopTampon = 0; //indice ou les octets sont ajoutes
        private int sizeTampon = 0; //taille des donnees dans le tampon (et non pas physique du tampon)
        private final double[] tampon = new double[16384];

        private long lastCompteurRaw = 0;
        private static final long tailleWindowsMesurePerte = 250;
        int nbTotalOK=0; //nombre total OK
        long firstCompteur; //premier compteur recu

        int nbOK = 0; //nombre de trames d'une bande cohérentes c'est à dire les trames consecutive d'une bande sur le meme intervalle
        int nbCoupure = 1;
        int nbTrame;
        long currentWindow = 0;

        private synchronized void decodeRawBioPod(String[] decoupe) {
            try {
                if(octetTournant) {
                    // The counter is read little-endian from the last 8 hex characters.
                    long compteur = intAtPos(decoupe[1], decoupe[1].length()-8);

                    if(nbTotalOK == 0) {
                        firstCompteur = compteur;

                        // Setting the previous counter to compteur-1 keeps the first frame from
                        // counting as a gap.
                        lastCompteurRaw = compteur-1; // compteur du 1er octet reception en vue de l'exploiter dans la mesure du pourcentage de pertes
                    }
                    nbTotalOK++; // nombre de trames au total

                    // mesure des pertes par fenetre de tailleWindowsMesurePerte trames
                    long window = compteur/tailleWindowsMesurePerte; // division entiere
                    // On entering a new window of 250 counter values, reports the loss fraction
                    // (250-nbOK)/250 (nbOK 240 gives 0.04) and nbTotalOK/nbCoupure in integer
                    // division; nbCoupure starts at 1, so that division is never by zero.
                    if(window != currentWindow) {
                        Main.currentController.updateAffPertes((tailleWindowsMesurePerte-nbOK)/(float)tailleWindowsMesurePerte,nbTotalOK/nbCoupure);
                        currentWindow = window;
                        nbOK = 0; //reinitialisation des trames OK de la bande
                    }
                    nbTrame++;
                    // A gap empties the buffer and resets the run count.
                    if(compteur != lastCompteurRaw+1) {
                        nbCoupure++;
                        Utils.debugLine("%d trames ok, %d trame(s) perdue(s) (%d + 1 != %d) %d octets", nbTrame, (compteur-lastCompteurRaw-1), lastCompteurRaw, compteur, decoupe[1].length()/2);

                        stopTampon = 0;
                        sizeTampon = 0;
                        nbTrame=0;
                    } else {
                        nbOK++;
                    }
                    lastCompteurRaw = compteur;
                }
                // Each sample takes 8 hex characters as little-endian float bits: "0000803F" gives
                // 0x3F800000, which is 1.0f.
                int fin = decoupe[1].length()-(octetTournant?8:0);
                // A payload whose length is not a multiple of 8 throws on its last piece; the
                // samples stored before that stay.
                for (int i = 0; i<fin ;i+=8) {
                    float val = Float.intBitsToFloat(intAtPos(decoupe[1], i));
                    if(BiopodTest.enregEnCours != null) {
                        BiopodTest.enregEnCours.write(String.format("%f\r\n", val));
                    }
                    tampon[stopTampon % tampon.length] = val;
                    stopTampon = (stopTampon + 1) % tampon.length;
                    sizeTampon++;
                }
                // Caps the count at the capacity, since older samples have been overwritten by
                // then.
                if(sizeTampon > tampon.length)
                    sizeTampon = tampon.length;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads four hex byte pairs from pos in little-endian order: "78563412" gives 0x12345678.
         * It needs 8 characters from pos.
         */
        public static int intAtPos(String trame, int pos) {
            return Integer.parseInt(trame.substring(pos+0, pos+2), 16) << 0
                    | Integer.parseInt(trame.substring(pos+2, pos+4), 16) << 8
                    | Integer.parseInt(trame.substring(pos+4, pos+6), 16) << 16
                    | Integer.parseInt(trame.substring(pos+6, pos+8), 16) << 24;
        }

        /**
         * Copies the latest size samples, oldest first, into tab: with stopTampon 5 and size 3 it
         * copies indexes 2, 3 and 4. It returns false when fewer are stored, including when size
         * exceeds the capacity.
         */
        public synchronized boolean getTamponRaw(double[] tab, int size) {
            if(sizeTampon < size)
                return false;

            for(int i=0; i<size; i++) {
                tab[i] = tampon[((stopTampon + tampon.length - size + i) % tampon.length)];
            }

            return true;
        }

    }

}
