package se.obvonia.android.helpers;

public class ProtobufLocal {
    // Local tags are offset by 0x4000 and may not exceed 0x4010
    public static int getLocalTag(int x) {
        int filteredTag = x + 0x4000;
        if(filteredTag > 0x4010) throw new RuntimeException();
        return filteredTag;
    }
}
