/*
 * Handles the serial link to a BioPod: it opens the port chosen by the RS232 scanner, watches for
 * incoming bytes and closes the port when the device goes quiet. connexionBiopod is shared with
 * the scanner. A value of 0 means searching is allowed, the scanner sets 1 when it picks a port,
 * and initConnexion sets 2 once the port is set up. initConnexion runs on its own thread and
 * blocks in a polling loop. The jssc listener sets dataRecue and the loop clears it. When the loop
 * ends, closeConnexion puts the state back to 0, so searchBiopod lets the scanner look again.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Utils;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortException;

public abstract class ComBiopod {
    public static SerialPort serialPort;
    public static int connexionBiopod=0;
    public static String portOuvert=null;
    public static boolean dataRecue=false;

     static boolean searchBiopod() {
        return Main.getConfig().versionRecherche &&  (connexionBiopod==0);
    }

     static void closeConnexion() {
        try {
            Utils.debugInfo("Close connexion Biopod");
            // State is reset before the port is closed, so searching can resume even if closing
            // throws.
            connexionBiopod=0;
            portOuvert=null;
            Main.menu.changeBTStatus();
            if (serialPort.isOpened()) {
                serialPort.setDTR(false);
                serialPort.closePort();
            }
        } catch (SerialPortException ep) {
            Utils.debugInfo("USB débranché");
        } catch (Exception e) {Utils.debugInfo("closeConnexion : "+e);}
    }
     static void initConnexion() {
        try {
            Utils.debugInfo("Trying Biopod Port " + portOuvert);
            serialPort = new SerialPort(portOuvert);
            serialPort.openPort();
            Thread.sleep(300);
            // The last two arguments leave RTS low and raise DTR; closeConnexion lowers DTR again.
            serialPort.setParams(SerialPort.BAUDRATE_256000, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN, false, true);
            serialPort.addEventListener(ComBiopod::rs232SerialEvent);
            ping();
            connexionBiopod=2;
            Utils.sleep(500);
            // Each silent half-second poll adds 0.5, so the seventh poll in a row without data
            // reaches 3.5, which is above 3.0 and ends the loop.
            double timeNoConnected = 0.0;
            boolean biopodVu = false;
            while (connexionBiopod>1) {
                if (dataRecue) {
                    // The menu status is refreshed only the first time data is seen on this
                    // connexion.
                    if (!biopodVu) Main.menu.changeBTStatus();
                    biopodVu = true;
                    dataRecue = false;
                    timeNoConnected = 0.0;
                } else {
                    timeNoConnected += 0.5;
                }
                if (timeNoConnected > 3.0) {
                    break;
                }
                Utils.sleep(500);
            }
            Main.telecommandeStop();
            closeConnexion();
        } catch (Exception e) {
            e.printStackTrace();
            closeConnexion();
        }
    }

     static synchronized void ping() {
    }
     static synchronized void rs232SerialEvent(SerialPortEvent event) {
        try {
            if (event.isRXCHAR()) {
                // Only the fact that bytes arrived, and their count, are used; the contents are
                // discarded.
                byte[] bread = serialPort.readBytes();
                dataRecue = true;
                Utils.debugInfo("%d octets reçus du Biopod",bread.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
