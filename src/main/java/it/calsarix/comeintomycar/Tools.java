/*
 * Reformats a compact yyyyMMddHHmmss timestamp, as stored by SearchMessageService, for display.
 */
package it.calsarix.comeintomycar;

public class Tools {

    // converte una data yyyyMMddHHmmss nel formato dd-MM-yyyy HH:mm:ss
    public String convertDataFromSQL(String cDataSQL) {
        String cDataTxt = "";
        // Input shorter than 14 characters gives an empty string, and every character from
        // position 12 on goes into the seconds part.
        if (cDataSQL.length()>=14)
            cDataTxt = cDataSQL.substring(6, 8) + "-" + cDataSQL.substring(4, 6) + "-" + cDataSQL.substring(0, 4) + " "+
                    cDataSQL.substring(8, 10)+ ":"+ cDataSQL.substring(10, 12)+ ":"+ cDataSQL.substring(12);

        return cDataTxt;
    }
}
