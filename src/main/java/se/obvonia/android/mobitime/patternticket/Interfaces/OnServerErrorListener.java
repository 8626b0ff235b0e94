/*
 * Single callback that receives a server error status text and response code.
 */
package se.obvonia.android.mobitime.patternticket.Interfaces;

public interface OnServerErrorListener {

    void onError (String status, int responseCode);
}
