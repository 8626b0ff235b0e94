/*
 * Holds an overall end time and an array of PatternTicketValidBarcode entries. They are serialised
 * as fixed 64-bit field 2 plus one nested message per barcode, repeated under field 3. When no
 * array of field-3 inputs is returned, list stays null, and writing skips the barcodes whenever
 * list is null.
 */
package se.obvonia.android.mobitime.patternticket.Models.protobuffers;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class PatternTicketValidBarcodeList {

    public long endtime;//Tid till vilken QR-koden är giltig

    public PatternTicketValidBarcode[] list;


    public PatternTicketValidBarcodeList() {
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput protocolBufferOutput = new ProtocolBufferOutput();
        protocolBufferOutput.writeFixed(KEY_ENDTIME, this.endtime);
        if (list != null)
            for (int i = 0; i < list.length; i++) {
                // Every element must be non-null; a null entry makes getProtocolBufferOutput throw
                // NullPointerException.
                protocolBufferOutput.write(KEY_VALID_BARCODE, this.list[i].getProtocolBufferOutput());
            }
        return protocolBufferOutput;
    }

    public PatternTicketValidBarcodeList(ProtocolBufferInput protocolBufferInput) {
        this.endtime = protocolBufferInput.getFixedInt64(KEY_ENDTIME);

        ProtocolBufferInput[] protocolBufferInputs = protocolBufferInput.getProtocolBufferInputArray(KEY_VALID_BARCODE);
        if (protocolBufferInputs != null) {
            // The array is sized to the number of nested inputs, so every slot is filled before
            // the index reaches that length; with two inputs, slots 0 and 1 are set and index 2
            // ends the loop.
            this.list = new PatternTicketValidBarcode[protocolBufferInputs.length];
            int i = 0;
            try {
                for (i = 0; ; i++) {
                    this.list[i] = new PatternTicketValidBarcode(protocolBufferInputs[i]);
                }
            } catch (ArrayIndexOutOfBoundsException aioob) {
                // The loop ends when the index runs past the end of the array
            }
        }
    }

    public static final byte KEY_ENDTIME = 2;
    public static final byte KEY_VALID_BARCODE = 3;


}
