/*
 * Parses a template string into nodes once and renders them to an Android Spanned on demand. Plain
 * text keeps its content, with newlines turned into <br>. Each <...> becomes a tag node, which
 * passes whitelisted HTML tags through and otherwise puts the named field of the given Store in
 * place of the tag. "<!a!href!label!>" becomes a link node, and the joined HTML goes to
 * Html.fromHtml.
 */
package com.talratia.model;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class HtmlText {

	private interface Node {
		String render(Store store);
	}

	private static class TextNode implements Node {
		private final String escapedText;

		TextNode(String text) {
			// Only newlines are rewritten; an & stays as given and reaches Html.fromHtml as
			// markup.
			this.escapedText = text.replace("\n", "<br>");
		}

		@Override
		public String render(Store store) {
			return escapedText;
		}
	}

	private static class LinkNode implements Node {

		private final HtmlText href;
		private final HtmlText label;

		LinkNode(HtmlText href, HtmlText label) {
			this.href = href;
			this.label = label;
		}

		@Override
		public String render(Store store) {
			// The href is rendered and flattened to plain text first, so field tags inside it are
			// resolved. Only an http:, https: or mailto: prefix (case-sensitive) yields an anchor;
			// otherwise just the label is emitted.
			String urlText = href.toSpanned(store).toString();
			String labelText = label.render(store);

			if(!urlText.startsWith("http:") && !urlText.startsWith("https:") && !urlText.startsWith("mailto:"))
				return labelText;

			return "<a href=\"" + urlText + "\" >" + labelText + "</a>";
		}
	}

	private static class TagNode implements Node {
		private final String tagName;
		private final String format;

		TagNode(String tagName, String format) {
			this.tagName = tagName;
			this.format = format;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public String render(Store store) {
			List<String> allowedTags = new ArrayList<>(Arrays.asList("b", "i", "u", "p", "a", "br", "ul", "ol", "li", "span"));
			List<String> closeTags = allowedTags.stream().map(tag -> "/" + tag).collect(Collectors.toList());

			// Only the first word is checked, so "span style=..." passes as span with its
			// attributes kept, and "/b" matches through the close-tag list.
			String tag = tagName.split(" ")[0]; // Remove extra args

			if(allowedTags.contains(tag) || closeTags.contains(tag))
				return "<" + tagName + ">";

			if(store == null)
				return "";

			if(tagName.equals("address")) {
				String address = store.formatAddress(false);
				return address.replace("\n", "<br>");
			}

			Object val = store.getField(tagName);
			if(val == null)
				return "";

			String strVal = val.toString();

			// Each %s takes the value and %% yields a literal %: format "%s%%" with value 40
			// splits into "%s" and "", giving "40%". The -1 limit keeps that trailing empty
			// segment.
			if(format != null && strVal.length() > 0) {
				String[] segments = format.split("%%", -1);

				String firstSegment = segments[0].replace("%s", strVal);
				StringBuilder formattedVal = new StringBuilder(firstSegment);

				for(int i = 1; i < segments.length; i++)
					formattedVal.append('%').append(segments[i].replace("%s", strVal));

				strVal = formattedVal.toString();
			}
			
			return strVal.replace("\n", "<br>");
		}
	}

	private final List<Node> nodes;

	private HtmlText(String text, boolean parseCustomTags) {
		nodes = parseNodes(text, parseCustomTags);
	}

	private static int parseCustomTag(String text, int pos, List<Node> nodes) {
		int len = text.length();
		int end = text.indexOf("!>", pos + 2);
		if(end == -1)
			end = len;
		else {
			String sub = text.substring(pos + 2, end);
			String[] segments = sub.split("!");

			if(segments.length > 0) {
				String op = segments[0];

				if(op.equals("a") && segments.length > 1) {
					HtmlText href = new HtmlText(segments[1], false);
					HtmlText label = segments.length > 2 && !segments[2].isEmpty() ? new HtmlText(segments[2], false) : href;
					nodes.add(new LinkNode(href, label));
				}
			}

			end += 2;
		}

		return end;
	}

	private static int parseHtmlTag(String text, int pos, List<Node> nodes) {
		// Without a closing > the rest of the text is dropped; an empty "<>" adds nothing.
		int end = text.indexOf('>', pos);
		if(end == -1)
			end = text.length();
		else {
			String sub = text.substring(pos + 1, end);
			if (!sub.isEmpty())
				nodes.add(parseTagNode(sub));

			end++; // Skip the ">"
		}

		return end;
	}

	private String render(Store store) {
		StringBuilder sb = new StringBuilder();
		for (Node node : nodes)
			sb.append(node.render(store));

		return sb.toString();
	}

	public static HtmlText parse(String text) {
		return text == null ? null : new HtmlText(text, true);
	}

	private static List<Node> parseNodes(String text, boolean parseCustomTags) {
		List<Node> nodes = new ArrayList<>();
		int len = text.length();
		int pos = 0;

		while(pos < len) {
			int start = pos;
			pos = text.indexOf('<', pos);
			if(pos == -1) {
				nodes.add(new TextNode(text.substring(start)));
				pos = len;
			}
			else {
				if(pos - start > 0)
					nodes.add(new TextNode(text.substring(start, pos)));

				// Custom markers are recognised only at the top level. Nested href and label texts
				// are parsed with them off, so their tags become tag nodes.
				if(parseCustomTags && pos + 1 < len && text.charAt(pos + 1) == '!')
					pos = parseCustomTag(text, pos, nodes);
				else
					pos = parseHtmlTag(text, pos, nodes);
			}
		}

		return nodes;
	}

	private static Node parseTagNode(String val) {
		// Text after the first comma is the format: "price,$%s" gives tag price with format $%s.
		int formatPos = val.indexOf(',');

		String format;
		String tagName;

		if(formatPos != -1) {
			format = val.substring(formatPos + 1);
			tagName = val.substring(0, formatPos);
		}
		else {
			format = null;
			tagName = val;
		}

		return new TagNode(tagName, format);
	}

	public Spanned toSpanned(Store store) {
		return Html.fromHtml(render(store));
	}
}
