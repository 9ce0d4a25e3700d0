/*
 * Records raw BioPod data for one programme run into a text file, then uploads that file by FTP on
 * a background thread once recording stops. init ends any earlier recording and opens a new file
 * in the auto-save directory, named from the serial number and the current date. It writes a
 * header line and asks the BLE probe to start raw streaming. addData appends text while a file is
 * open, and close stops streaming, closes the file and hands its name to ftpUpload. The static
 * filename and writer describe the single recording in progress.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.zdata.Programme;

import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import sun.net.ftp.FtpClient;

public abstract class BioPodBrut {
    static String filename="";
    static FileWriter fos=null;

    public static void init(Programme pr) {
        try {
            // Closing first means a second init uploads the previous recording instead of losing
            // its open writer.
            close();
            filename="biopod_"+Main.getConfig().numero_serie+"_"+ Utils.fileDateFormat.format(new Date())+".txt";
            fos=new FileWriter(Main.getConfig().getSauvegarde_auto()+"/"+filename);
            fos.write(String.format("Biostim %s / Prog %d : %s%n", Main.getConfig().numero_serie, pr.getId(), pr.getNom()));
            SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.startBioPodRaw);
            Utils.debugLine("ouverture fichier %s", filename);
        } catch (Exception e) {e.printStackTrace();}
    }
    public static void close() {
        SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.stopBioPodRaw);
        if ((!filename.isEmpty()) && (fos!=null)) {
            try {
                fos.close();
                // The name is copied because filename is cleared below, before the upload thread
                // runs.
                String name = filename;
                new Thread(() -> ftpUpload(name)).start();
            } catch (Exception e) {

            }
        }
        filename="";
        fos=null;
    }
    public static void addData(String data) {
        try {
            // Data that arrives with no recording open is dropped, and write errors are ignored.
            if (fos!=null) fos.write(data);
        } catch (Exception e) {

        }
    }
    public static void ftpUpload(String filename) {
        try {
            FtpClient ftp=FtpClient.create(Main.getConfig().serveurFtp);
            try (ftp) {
                ftp.login("FTP_USER", "FTP_PASSWORD".toCharArray());
                ftp.setBinaryType();
                try (InputStream is= Files.newInputStream(Paths.get(Main.getConfig().getSauvegarde_auto()+"/"+filename))) {
                    ftp.putFile("/test_biopod/"+filename, is);
                    Utils.debugInfo("fichier %s envoyé",filename);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.debugLine("ftp KO");

        }
    }
}
