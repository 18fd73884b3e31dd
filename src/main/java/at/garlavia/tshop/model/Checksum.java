package at.garlavia.tshop.model;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum {
    private static final String SALT = "3232344423234566732123456";
    /**
     * Hashes invoice number, date, total, position count and the fixed suffix SALT with SHA-256, then
     * Base64-encodes the result. Returns an empty string if SHA-256 is unavailable. Changing any
     * input makes stored checksums stop matching.
     */
    public static  String calcChecksum(Invoice i) {
        StringBuffer sb = new StringBuffer();
        sb.append(i.getInvoiceNr());
        sb.append(i.getDate());
        sb.append(i.getTotal());
        sb.append(i.getPositions().size());
        sb.append(SALT);

        String s = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(sb.toString().getBytes());
            String encryptedString = new String(messageDigest.digest());
            s = Base64.encodeToString(encryptedString.getBytes(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

}
