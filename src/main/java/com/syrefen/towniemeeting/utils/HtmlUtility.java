package com.syrefen.towniemeeting.utils;

/**
 * Utility class to fix code blockquotes.
 */
public class HtmlUtility {

    /**
     * Remove nested blockquotes
     */
    public static String cleanupBlockquotes(String message) {
        // Collapses nested blockquotes into one. The outer tags become a plain <blockquote>, and
        // everything from the first inner opening tag to the last inner closing tag is dropped.
        // Example: "a<blockquote>x<blockquote>y</blockquote>z</blockquote>b" becomes
        // "a<blockquote>xz</blockquote>b".
        if(message != null && message.length() > 0) {
            // Remove nested blockquotes
            if(StringUtility.countMatches(message.toLowerCase(), "<blockquote") > 1) {
                // Start <blockquote>
                int startIndex = message.toLowerCase().indexOf("<blockquote");

                // End </blockquote>
                int endIndex = message.toLowerCase().lastIndexOf("</blockquote");

                // Find end of blockquote start tag
                int startOfBlockquoteContent = message.toLowerCase().indexOf(">", startIndex);

                // Content before first blockquote
                String stringFirst = message.substring(0, startIndex);

                // Content after last blockquote
                String stringLast = endIndex + "</blockquote>".length() < message.length() ? message.substring(endIndex + "</blockquote>".length(), message.length()) : "";

                // Content inside blockquote exluding first and last nested blockquotes
                String blockquoteContent = message.substring(startOfBlockquoteContent+1, endIndex);
                String strippedBlockquoteContent = "";

                // Find nested blockquote start tag
                int nestedBlockquoteContentStartIndex = blockquoteContent.toLowerCase().indexOf("<blockquote");

                // Find content before nested blockquote start tag
                if(nestedBlockquoteContentStartIndex != -1) {
                    strippedBlockquoteContent += blockquoteContent.substring(0, nestedBlockquoteContentStartIndex);
                }

                // Find nested blockquote end tag
                int nestedBlockquoteContentEndIndex = blockquoteContent.toLowerCase().lastIndexOf("</blockquote");

                // Find content after nested blockquote end tag
                if(nestedBlockquoteContentEndIndex != -1) {
                    strippedBlockquoteContent += nestedBlockquoteContentEndIndex + "</blockquote>".length() < blockquoteContent.length() ? blockquoteContent.substring(nestedBlockquoteContentEndIndex+"</blockquote>".length(), blockquoteContent.length()) : "";
                }

                message = stringFirst+"<blockquote>"+strippedBlockquoteContent+"</blockquote>"+stringLast;
            }

            // Trimming applies to every non-empty message, nested or not.
            message = message.trim();
        }
        return message;
    }

    /**
     * Replace every blockquote start tag with one carrying an inline style.
     */
    public static String stylizeBlockquotes(String message) {
        // Null or empty input returns "", not null.
        String stylized = "";
        if(message != null && message.length() > 0) {
            int startIndex = message.toLowerCase().indexOf("<blockquote");
            if(startIndex != -1){
                // Find content before first blockquote start tag
                stylized = message.substring(0, startIndex);

                // Add style attribute and not innerHTML of the blockquotes
                int endIndex = -1;
                while (startIndex != -1) {
                    int contentStartIndex = startIndex;
                    if(endIndex != -1){
                        // The text between the previous start tag and this one
                        stylized += message.substring(endIndex, contentStartIndex);
                    }
                    int startOfBlockquoteContent = message.indexOf(">", startIndex);
                    if(startOfBlockquoteContent != -1){
                        endIndex = startOfBlockquoteContent+1;

                        // The attributes of the original opening tag are discarded and replaced by
                        // this inline style.
                        stylized += "<blockquote " +
                                "style=\"" +
                                "margin: 10px 0px 10px 10px; " +
                                "border: 0.2em dashed" +
                                " #666666; " +
                                "width: 85%; " +
                                "padding: 10px; " +
                                "color: #505050; " +
                                "font-style: italic; " +
                                "font-variant: normal; " +
                                "font-weight: normal; " +
                                "font-size: 11px; " +
                                "line-height: normal; " +
                                "font-family: Verdana;\">";
                    } else {
                        endIndex = message.length();
                    }
                    startIndex = message.indexOf("<blockquote", endIndex);
                }
                stylized += message.substring(endIndex);
            } else {
                stylized = message;
            }
        }

        return stylized;
    }

    /**
     * Wraps each <img> tag in an <acit> element carrying its src, e.g. 'x<img src="a.png">y'
     * becomes 'x<acit src="a.png"><img src="a.png"></acit>y'. Null or empty input returns "".
     */
    public static String linkifyImageTags(String message) {
        String output = "";
        if(message != null && message.length() > 0) {
            int startImageTagIndex = message.toLowerCase().indexOf("<img"),
                endImageTagIndex = 0;
            if(startImageTagIndex != -1){
                while (startImageTagIndex != -1) {
                    // Add whatever has been scanned so far
                    if(endImageTagIndex > -1){
                        // endImageTagIndex starts at 0, so the first pass copies the text before
                        // the first image.
                        output += message.substring(endImageTagIndex, startImageTagIndex);
                    }

                    endImageTagIndex = message.toLowerCase().indexOf(">", startImageTagIndex);
                    if(endImageTagIndex != -1){
                        endImageTagIndex += 1;

                        String imageString = message.substring(startImageTagIndex, endImageTagIndex);

                        String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
                        // When the tag has no quoted src, nothing matches and src becomes the
                        // whole tag text.
                        String src = imageString.replaceAll(imgRegex,"$1");

                        output += "<acit src=\""+src+"\">"+imageString+"</acit>";

                        // There is contentToRight that needs to be checked to include
                        startImageTagIndex = message.toLowerCase().indexOf("<img", endImageTagIndex);
                    } else {
                        // An <img> without a closing '>' is copied unchanged and ends the scan.
                        output += message.substring(startImageTagIndex);

                        startImageTagIndex = -1;
                        endImageTagIndex = message.length();
                    }
                }

                if(endImageTagIndex < message.length())
                    output += message.substring(endImageTagIndex);
            } else {
                output = message;
            }
        }

        return output;
    }

    public static String Decode(String html) {
        // &amp; is replaced first, and twice, so doubly escaped text also decodes: "&amp;amp;"
        // becomes "&" and "&amp;lt;" becomes "<".
        return html.replace("&amp;", "&").replace("&amp;","&").replace("&quot;","\"").replace("&lt;","<").replace("&gt;",">").replace("&apos;","'");
    }

    public static String Encode(String html) {
        // & must be escaped first, or the ampersands of the entities added later would be escaped
        // again.
        return html.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;").replace("'","&apos;");
    }

    public static String EncodeLTGT(String html) {
        return html.replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String Nl2Br(String html) {
        // \r\n is matched as a pair, so Windows line endings give one <br /> each; a lone \r is
        // left as is.
        return html.replaceAll("(\r\n|\n)", "<br />");
    }
}
