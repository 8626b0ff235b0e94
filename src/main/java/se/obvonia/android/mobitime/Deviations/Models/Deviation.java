/*
 * Holds one deviation notice: header, body, time text and optional lists of time scopes, web links
 * and images. The reading constructor fills it from numbered fields of a ProtocolBufferInput, and
 * each nested message becomes its own model object. getProtocolBufferOutput writes header, body,
 * time text, scopes and links back under the same keys. getDeviationSimpleText and toString build
 * plain text from the same fields.
 */
package se.obvonia.android.mobitime.Deviations.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Deviation information
 */
public class Deviation implements Serializable
{
	/**
	 * Field numbers shared by the reading constructor and getProtocolBufferOutput; changing one on
	 * only one side breaks the round trip.
	 */
	public static final int KEY_SCOPE = 2;
	public static final int KEY_BODY = 4;
	public static final int KEY_HEADER = 5;

	public static final int KEY_TIME_INTERVAL_TEXT = 6;
	public static final int KEY_WEBLINK = 14;
	public static final int KEY_IMAGE = 15;

	public String body;
	public String header;
	public String timeIntervalText;
	public DeviationScope[] scopeList;
	public WebLink[] webLinkList;
	public Image[] imageList;

	public Deviation()
	{
	}

	public Deviation(String header, String body)
	{
		this.header = header;
		this.body = body;
	}

	/**
	 * The note's id becomes the header and its text becomes the body.
	 */
	public Deviation(Note note)
	{
		header = note.id;
		body = note.text;
	}

	public Deviation(ProtocolBufferInput input)
	{
		header = input.getString(KEY_HEADER);
		body = input.getString(KEY_BODY);
		timeIntervalText = input.getString(KEY_TIME_INTERVAL_TEXT);

		// When a repeated field is absent its list stays null rather than empty, which is why
		// readers of scopeList, webLinkList and imageList check for null.
		ProtocolBufferInput[] inputs = input.getProtocolBufferInputArray(KEY_SCOPE);

		if (inputs != null)
		{
			scopeList = new DeviationScope[inputs.length];

			for (int i = 0; i < inputs.length; i++)
				scopeList[i] = new DeviationScope(inputs[i]);
		}

		inputs = input.getProtocolBufferInputArray(KEY_WEBLINK);

		if (inputs != null)
		{
			webLinkList = new WebLink[inputs.length];

			for (int i = 0; i < inputs.length; i++)
				webLinkList[i] = new WebLink(-1, inputs[i]);
		}

		inputs = input.getProtocolBufferInputArray(KEY_IMAGE);

		if (inputs != null)
		{
			imageList = new Image[inputs.length];

			for (int i = 0; i < inputs.length; i++)
				imageList[i] = new Image(inputs[i]);
		}
	}

	/**
	 * Scope strings come first and then the body, with no separator; one scope and the body "X"
	 * give that scope's string followed directly by "X".
	 */
	public String getDeviationSimpleText()
	{
		StringBuilder builder = new StringBuilder();

		if (scopeList != null)
		{
			for (DeviationScope scope : scopeList)
				builder.append(scope.getScopeString());
		}

		if (body != null)
			builder.append(body);

		return builder.toString();
	}

	public ProtocolBufferOutput getProtocolBufferOutput()
	{
		ProtocolBufferOutput output = new ProtocolBufferOutput();

		// Null strings are skipped, so the reading constructor finds those keys absent.
		output.writeIfNotNull(KEY_HEADER, header);
		output.writeIfNotNull(KEY_BODY, body);
		output.writeIfNotNull(KEY_TIME_INTERVAL_TEXT, timeIntervalText);

		if (scopeList != null)
		{
			for (DeviationScope scope : scopeList)
				output.write(KEY_SCOPE, scope.getProtocolBufferOutput());
		}

		if (webLinkList != null)
		{
			for (WebLink link : webLinkList)
				output.write(KEY_WEBLINK, link.getProtocolBufferOutput());
		}

		return output;
	}

	public String toString()
	{
		// Produces text like {header=..., body=..., timeIntervalText=...}; scope and link parts
		// are added only when their lists are non-null.
		StringBuilder builder = new StringBuilder();
		builder.append("{");

		builder.append("header=").append(header);
		builder.append(", body=").append(body);
		builder.append(", timeIntervalText=").append(timeIntervalText);

		if (scopeList != null)
			builder.append(", scopeList=[").append(StringUtils.join(scopeList, ", ")).append("]");

		if (webLinkList != null)
			builder.append(", webLinkList=[").append(StringUtils.join(webLinkList, ", ")).append("]");

		builder.append("}");
		return builder.toString();
	}

	/**
	 * One picture attached to a deviation; the list shows a path-less image only through its alt
	 * text.
	 */
	public static class Image implements Serializable
	{
		private static final int KEY_PATH = 1;
		private static final int KEY_WIDTH = 2;
		private static final int KEY_HEIGHT = 3;
		public static final int KEY_ALT_TEXT = 5;

		public String path;
		public int width;
		public int height;
		public String altText;

		public Image(ProtocolBufferInput input)
		{
			path = input.getString(KEY_PATH);
			// A missing width or height reads as 0, and a missing alt text as null.
			width = input.getInt32(KEY_WIDTH, 0);
			height = input.getInt32(KEY_HEIGHT, 0);
			altText = input.getString(KEY_ALT_TEXT, null);
		}
	}
}
