/*
 * Turns the text of a documentation comment into an HTML fragment. It strips the comment markers
 * and rewrites each {@link ...} as a code span. A four-state character scanner then splits the
 * free description from the block tags, and the recognised tags are rendered into a definition
 * list. The result starts with any deprecation text, then the description, then a DL holding
 * returns, parameters, throws, since, author and version in that order.
 */
import java.util.StringTokenizer;

public class DocCommentHtml
{

  static public String toHtml (String text)
  {
    int i;

    // Strip out the comment markers
    if (text.startsWith ("/**"))
      text = text.substring (3, text.length ());
    else if (text.startsWith ("/*"))
      text = text.substring (2, text.length ());
    else if (text.startsWith ("//"))
      text = text.substring (2, text.length ());
    // The closing marker is checked apart from the opening ones, so it is removed whatever the
    // text began with.
    if (text.endsWith ("*/"))
      text = text.substring (0, text.length () - 2);

    //@link links
    while ((i = text.indexOf ("{@link")) >= 0)
    {
      // With no closing brace after the tag, indexOf gives -1, so j falls back to just past
      // "{@link" and that tag name is still removed.
      int j = text.indexOf ('}', i);
      if (j < i)
        j = i + 6;

      // Example: "{@link Foo#bar}" gives "Foo.bar"; "{@link #bar}" gives ".bar", and the next step
      // drops the leading dot to give "bar".
      String s = text.substring (i + 6, j).trim ();
      s = s.replace ('#', '.');
      if (s.startsWith ("."))
        s = s.substring (1, s.length ());

      String kw = "<code>";
      // The tail starts at j + 1, so the closing brace is dropped along with the tag.
      text = text.substring (0, i) + kw + s + "</code>" + text.substring (j + 1, text.length ());
    }

    // Split the text into the description and the tag lines.
    // States: 0 = line start of description, 1 = inside description line,
    // 2 = inside a tag, 3 = line start after a tag
    StringBuffer desc = new StringBuffer ();
    StringBuffer tags = new StringBuffer ();
    // At a line start, blanks, tabs, form feeds and asterisks are skipped, which removes the " * "
    // prefixes. An '@' there switches to tag mode, and no state leads back to the description once
    // a tag has begun.
    int state = 0;
    for (i = 0; i < text.length (); i++)
    {
      char ch = text.charAt (i);
      switch (state)
      {
        case 0:
          switch (ch)
          {
            case '\n':
            case '\r':
              desc.append (ch);
              break;
            case '@':
              state = 2;
              break;
            case ' ':
            case '*':
            case '\t':
            case '\f':
              break;
            default:
              desc.append (ch);
              state = 1;
          }
          break;
        case 1:
          switch (ch)
          {
            case '\n':
            case '\r':
              desc.append (ch);
              state = 0;
              break;
            default:
              desc.append (ch);
              break;
          }
          break;
        case 2:
          switch (ch)
          {
            case '\n':
            case '\r':
              // A line break inside a tag becomes one space, so a tag spread over several lines
              // ends up as one line in tags.
              tags.append (' ');
              state = 3;
              break;
            default:
              tags.append (ch);
              break;
          }
          break;
        case 3:
          switch (ch)
          {
            case '\n':
            case '\r':
            case ' ':
            case '*':
            case '\t':
            case '\f':
              break;
            case '@':
              // A newline goes into tags only when a new '@' opens a line. Each line of tags then
              // holds one tag with its key first, and the '@' itself is not kept.
              tags.append ('\n');
              state = 2;
              break;
            default:
              tags.append (ch);
              state = 2;
              break;
          }
          break;
      }
    }

    String description = desc.toString ();
    String params = "";
    String throwsThing = "";
    String ret = "";
    String since = "";
    String version = "";
    String author = "";
    String deprecated = "";
    // One token per tag. Blank tokens cannot occur, since the tokenizer skips empty stretches
    // between newlines.
    StringTokenizer st = new StringTokenizer (tags.toString (), "\n");
    while (st.hasMoreTokens ())
    {
      String line = st.nextToken ();
      int j = line.indexOf (' ');
      // A tag with no text after its key, such as a bare "@return", has no space and is ignored.
      if (j > 0)
      {
        String key = line.substring (0, j);
        if (key.equals ("param"))
        {
          String val = line.substring (j, line.length ()).trim ();
          j = val.indexOf (' ');
          // A parameter needs both a name and a text. Example: "param count the number" gives
          // "<DD><code>count</code> - the number", while "param count" alone is skipped.
          if (j > 0)
          {
            // The heading is written once, before the first entry; later parameters are appended
            // after it.
            if (params.equals (""))
              params = "<DT><b>Parameters:</b>";

            params += "<DD><code>" + val.substring (0, j) + "</code> -" + val.substring (j, val.length ());
          }
        }
        else if (key.equals ("throws") || key.equals ("exception"))
        {
          String val = line.substring (j, line.length ()).trim ();
          j = val.indexOf (' ');
          if (j > 0)
          {
            if (throwsThing.equals (""))
              throwsThing = "<DT><b>Throws:</b>";

            throwsThing += "<DD><code>" + val.substring (0, j) + "</code> -" + val.substring (j, val.length ());
          }
        }
        else if (key.equals ("return"))
        {
          // Single-valued tags keep their leading space and are overwritten, so only the last
          // @return, @since, @version, @author or @deprecated appears.
          String val = line.substring (j, line.length ());
          ret = "<DT><b>Returns:</b><DD>" + val;
        }
        else if (key.equals ("since"))
        {
          String val = line.substring (j, line.length ());
          since = "<DT><b>Since:</b><DD>" + val;
        }
        else if (key.equals ("version"))
        {
          String val = line.substring (j, line.length ());
          version = "<DT><b>Version:</b><DD>" + val;
        }
        else if (key.equals ("author"))
        {
          String val = line.substring (j, line.length ());
          author = "<DT><b>Author:</b><DD>" + val;
        }
        else if (key.equals ("deprecated"))
        {
          String val = line.substring (j, line.length ());
          deprecated = "<DT><b>Deprecated. </b>" + val + "<DD>";
        }
      }
    }

    // Deprecation text is placed ahead of the description, outside the list.
    return deprecated + description + "<DL>" + ret + params + throwsThing + since + author + version + "</DL>";
  }
}
