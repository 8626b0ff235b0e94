/*
 * Builds request URLs and protocol-buffer request bodies for the endpoint under BASEURI.
 * MobitimeProtocolBufferOutput adds a query string to the base encoder: its public constructor
 * seeds the string with an r parameter, addToQueryString appends key=value pairs, and getUrl puts
 * the base URL in front. Each write override passes the field through appendQuery and then hands
 * it to the base class, which does the encoding and returns the result for chaining. The static
 * helpers write an app identifier or an optional string into a given stream.
 */
package se.obvonia.android.mobitime.main.Requests;

import se.obvonia.util.ProtocolBufferOutput;

public class MobitimeRequests {
	public static final String BASEURI = "/cgi/mtc";

    protected static void writeAppId(int fieldNumber, ProtocolBufferOutput stream)
	{
		// Writes a fixed identifier string under the caller's field number, so each request
		// chooses which field holds it.
		stream.write(fieldNumber, "se.obvonia.android.mobitime.r.ac");
	}
	
	public static class MobitimeProtocolBufferOutput extends ProtocolBufferOutput
	{
		/**
		 * Holds the query string with its leading '?'; it stays empty until something is added if
		 * a non-public constructor was used.
		 */
		private StringBuilder mSbQueryString;
		private String BASEURL;
        public void addToQueryString(String key1, Object value)
		{
			// An empty builder gets '?' and any other gets '&', so after the public constructor's
			// "?r=" every added pair is joined with '&'.
			if (mSbQueryString.length() == 0) {
				mSbQueryString.append("?");
			} else {
				mSbQueryString.append("&");
			}
			mSbQueryString.append(key1);
			mSbQueryString.append('=');
			// The value is appended in its string form with no URL encoding, so keys and values
			// must already be URL-safe.
			mSbQueryString.append(value);
		}

        public String getUrl()
		{
			// For example, base "/cgi/mtc" with r = 7, then addToQueryString("a", 3), gives
			// "/cgi/mtc?r=7&a=3".
			return String.format("%s%s", BASEURL, mSbQueryString.toString());
		}

        public String getQueryString()
		{
			return mSbQueryString.toString();
		}
		
		public MobitimeProtocolBufferOutput(String BASEURL, int r)
		{
			this.BASEURL = BASEURL;
			mSbQueryString = new StringBuilder();
			mSbQueryString.append("?r=").append(r);
		}
		
		private MobitimeProtocolBufferOutput()
		{
			mSbQueryString = new StringBuilder();
		}
		
		private MobitimeProtocolBufferOutput(int estimatedSize)
		{
			super(estimatedSize);
			mSbQueryString = new StringBuilder();
		}
		
		private MobitimeProtocolBufferOutput(byte[] buffer)
		{
			super(buffer);
			mSbQueryString = new StringBuilder();
		}
		
		private MobitimeProtocolBufferOutput(ProtocolBufferOutput s)
		{
			super(s);
			mSbQueryString = new StringBuilder();
		}
		@Override
		public ProtocolBufferOutput write(int fieldNumber, boolean data)
		{
			appendQuery(fieldNumber, data);
			return super.write(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput write(int fieldNumber, long data)
		{
			appendQuery(fieldNumber, data);
			return super.write(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput writeU(int fieldNumber, long data)
		{
			appendQuery(fieldNumber, data);
			return super.writeU(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput write(int fieldNumber, int[] data)
		{
			appendQuery(fieldNumber, data);
			return super.write(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput writeS32(int fieldNumber, int data)
		{
			appendQuery(fieldNumber, data);
			return super.writeS32(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput writeS64(int fieldNumber, long data)
		{
			appendQuery(fieldNumber, data);
			return super.writeS64(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput writeFixed(int fieldNumber, int data)
		{
			appendQuery(fieldNumber, data);
			return super.writeFixed(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput writeFixed(int fieldNumber, int[] data)
		{
			appendQuery(fieldNumber, data);
			return super.writeFixed(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput write(int fieldNumber, float data)
		{
			appendQuery(fieldNumber, data);
			return super.write(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput writeFixed(int fieldNumber, long data)
		{
			appendQuery(fieldNumber, data);
			return super.writeFixed(fieldNumber, data);
		}
		@Override
		public ProtocolBufferOutput write(int fieldNumber, double data)
		{
			appendQuery(fieldNumber, data);
			return super.write(fieldNumber, data);
		}

		// Written fields are not added to the query string.
		private void appendQuery(int fieldNumber, Object value)
		{
		}
		
		@Override
		public ProtocolBufferOutput write(int fieldNumber, String data)
		{
			appendQuery(fieldNumber, data);
			return super.write(fieldNumber, data);
		}

        @Override
        public ProtocolBufferOutput writeIfNotNull(int fieldNumber, String data)
        {
            // A null string writes nothing and returns this stream, so a call chain carries on
            // unchanged.
            if(data != null) {
                appendQuery(fieldNumber, data);
                return super.write(fieldNumber, data);
            }
            return this;
        }
	}

	protected static void writeIfNotNull(int fieldNumber, String data, ProtocolBufferOutput stream)
	{
		// The call goes through the stream, so a MobitimeProtocolBufferOutput applies its own
		// override.
		stream.writeIfNotNull(fieldNumber, data);
	}
}
