/*
 * Starts a watchdog thread for the Biostim link and a scanner thread that offers one serial port
 * every 300 ms to whichever device link is searching. Ports already held by either link are left
 * out. The first Biostim attempt uses the port from Security.getBiostimPort, and later attempts
 * take the free ports in turn. Each attempt sets the chosen link's state to 1, records the port
 * and runs that link's initConnexion on a new thread.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import jssc.SerialPortList;

public abstract class RS232 {

    public static void init() {
        new Thread(ComBiostim::activerChienGarde).start();
        new Thread(RS232::chercheBiostim).start();
    }

    //CHERCHE LE BIOSTIM TOUTES LES 300ms
    private static int portNb =0; // index du prochain port à tester
    private static final ArrayList<String> portTestesBiostim =new ArrayList<>();
    private static void chercheBiostim() {

        // Local to the scanner thread and never reset, so the preferred port is tried only once.
        boolean triedFTDIPort=false;
        Utils.debugInfo("Liste des ports : %s",Arrays.toString(SerialPortList.getPortNames()));
        while (true) {
            try {
                while (true) {
                    ArrayList<String> portNames = new ArrayList<>(Arrays.asList(SerialPortList.getPortNames()));
                    portNames.remove(ComBiostim.portOuvert);
                    portNames.remove(ComBiopod.portOuvert);
                    if ((ComBiostim.searchBiostim() || ComBiopod.searchBiopod()) && !portNames.isEmpty()) {
                            String portName= null;
                            if (ComBiostim.searchBiostim() && !triedFTDIPort) { // 1er port = port FTDI
                                portName = Security.getBiostimPort();
                                triedFTDIPort=true;
                            }
                            if (portName == null) { // sinon, on prend les autres, 1 par 1
                                // The index advances before use: with three free ports and portNb
                                // at 2, (2+1)%3 gives 0. The list shrinks or grows as ports are
                                // taken or freed, so the same index can name a different port.
                                portNb = (portNb + 1) % portNames.size();
                                portName = portNames.get(portNb);
                            }
                            // A port goes to Biostim unless Biostim has already tried it while
                            // BioPod is also searching; in that case BioPod gets it and it leaves
                            // the tried list, so a port alternates between the two device types.
                            if (ComBiostim.searchBiostim() && (!portTestesBiostim.contains(portName) || !ComBiopod.searchBiopod())) {
                                portTestesBiostim.add(portName);
                                ComBiostim.forgetPort();
                                ComBiostim.connexionBioStim =1;
                                ComBiostim.portOuvert=portName;
                                new Thread(ComBiostim::initConnexion).start();
                            } else {
                                String finalPort = portName;
                                portTestesBiostim.removeIf(s -> s.equals(finalPort));
                                ComBiopod.connexionBiopod =1;
                                ComBiopod.portOuvert=portName;
                                new Thread(ComBiopod::initConnexion).start();
                            }
                    }
                    Utils.sleep(300);
                }
            } catch (Exception e) {
                Utils.debugLine(e.toString());
                Utils.sleep(300);
            }
        }
    }

}
