/*
 * Lays out text from an ITextStream into display lines and pages, reading forward for the next
 * line or page and backward for the previous one. It also scans for numbered chapter headings,
 * searches for a string, and moves bookmarks to paragraph boundaries. The reading methods share
 * four pieces of state. The stream is the position cursor. lastReadPos marks where the last
 * forward line ended. nextLineIsNewLine says whether the next line starts a paragraph.
 * blankLineCount limits inserted blank lines to one per paragraph break. open or setBookmark must
 * run before reading, because the reading methods use stream without a null check.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public final class TextStreamReader {
    /**
     * Null after close; the path and length getters then return empty defaults, but reading and
     * seeking methods dereference it directly.
     */
    protected ITextStream stream;

    /**
     * Stream position where the last readNextLine finished; if the next read starts anywhere else,
     * the paragraph-start flag is dropped.
     */
    protected Bookmark lastReadPos = new Bookmark();
    /**
     * True when the next line begins a paragraph; drives first-line indent, skipping of leading
     * spaces and insertion of a blank separator line.
     */
    protected boolean nextLineIsNewLine = false;
    /**
     * Set to 1 once a blank line has been inserted after a paragraph break (zipBlankCount 1);
     * readNextLine resets it to 0 at each newline, so at most one is inserted per break.
     */
    protected int blankLineCount = 0;

    /**
     * One-char scratch buffers reused by readNextLine, the paragraph readers and the boundary
     * finders to avoid allocation; those methods therefore must not run concurrently on one
     * reader.
     */
    private char[] wc = new char[1];
    private char[] wc1 = new char[1];

    /**
     * Closes the current stream before adopting ts, and falls back to position 0 when txtPos is
     * not a valid bookmark; the result is whether that final seek succeeded.
     */
    public boolean open(ITextStream ts, long txtPos) {
        if (ts != null && ts.isOpen()) {
            close();
            stream = ts;

            if (!stream.isValidBookmark(txtPos))
                txtPos = 0;

            return stream.setBookmark(txtPos);
        }

        return false;
    }

    /**
     * @note : 打开内部文件
     **/
    public boolean openInnerFile(String filePath, long txtPos) {
        if (stream != null && stream.getTextFile() != null && filePath != null && isExistInnerFile(filePath)) {
            IKJTextFile txtFile = stream.getTextFile();
            if (txtFile.openInnerFile(filePath)) {
                nextLineIsNewLine = true;
                lastReadPos.txtPos = 0;
                blankLineCount = 0;
                stream.clearBuf();
                stream.setBookmark(txtPos);

                return true;
            } else
                return false;
        }

        return false;
    }

    /**
     * Same switch as the other overload, but the position is either the inner file's start or,
     * when isTocEnd is true, its text length, i.e. its end.
     */
    public boolean openInnerFile(String path, boolean isTocEnd) {
        if (stream != null && stream.getTextFile() != null && path != null && isExistInnerFile(path)) {
            IKJTextFile txtFile = stream.getTextFile();
            if (txtFile.openInnerFile(path)) {
                nextLineIsNewLine = true;
                lastReadPos.txtPos = 0;
                blankLineCount = 0;

                long txtPos = 0;
                if (isTocEnd) {
                    txtPos = txtFile.getTextLength();
                }
                stream.clearBuf();
                stream.setBookmark(txtPos);

                return true;
            } else
                return false;
        }

        return false;
    }

    public IKJTextFile getTextFile() {
        return stream != null ? stream.getTextFile() : null;
    }

    public boolean isOpen() {
        return stream != null ? stream.isOpen() : false;
    }

    // 查看内部文件是否已存在
    public boolean isExistInnerFile(String name) {
        IKJTextFile txtFile = stream.getTextFile();

        return txtFile.isExistInnerFile(name);
    }

    public boolean close() {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        return true;
    }

    public String getFullPath() {
        return stream != null ? stream.getTextFile().getFilePath().toString() : "";
    }

    /**
     * Prefers the composite path and falls back to the plain file path when the file reports none;
     * empty when closed.
     */
    public CharSequence getRealPath() {
        CharSequence realPath;

        if (stream != null) {
            IKJTextFile file = stream.getTextFile();
            realPath = file.getCompositeFilePath();
            if (realPath == null) {
                realPath = file.getFilePath();
            }
        } else {
            realPath = "";
        }

        return realPath;
    }

    public long getTextLength() {
        return stream != null ? stream.getTextFile().getTextLength() : 0;
    }

    /**
     * Scans the whole text from the start for headings shaped as tag, optional spaces, one or more
     * digits, optional spaces, tag2, then the rest of the line. Example with tag 'A' and tag2 'B'
     * on "A 12 B Intro\n": 'A' is stored, spaces skipped, "12" stored, the space skipped, 'B'
     * stored, then " Intro" until the newline, giving content "A12B Intro". The result is null
     * when closed or when a step back fails; otherwise it is the deduplicated list.
     */
    List<BookmarkWithContent> findAllChapter(char tag, char tag2) {
        if (!isOpen()) return null;

        setBookmark(new Bookmark());

        char[] wc = new char[2];

        boolean back = false;
        List<BookmarkWithContent> bmcs = new ArrayList<BookmarkWithContent>();
        BookmarkWithContent bmc = null;

        // When back is set, the stream first steps back one char, so the char that broke the
        // pattern is examined again as a possible tag.
        while (!back || stream.prev(wc)) {
            back = false;

            if (bmc == null)
                bmc = new BookmarkWithContent();
            else
                bmc.clear();

            bmc.txtPos = stream.getBookmark();
            // Fraction of the text at which the heading starts, stored for display.
            bmc.percent = (float) bmc.txtPos / getTextLength();

            if (!stream.next(wc)) {
                removeDupChapters(bmcs);
                return bmcs;
            }

            if (tag != wc[0])
                continue;

            bmc.add(wc[0]);
            // Seeding a space forces the loop below to read at least one more char, whatever
            // follows the tag.
            wc[0] = TextEncoding.space();

            while (TextEncoding.isSpace(wc[0]) || TextEncoding.isChineseSpace(wc[0])) {
                if (!stream.next(wc)) {
                    removeDupChapters(bmcs);
                    return bmcs;
                }
            }

            int digTag = 0;
            while (TextEncoding.isDigital(wc[0])) {
                digTag++;
                bmc.add(wc[0]);

                if (!stream.next(wc)) {
                    removeDupChapters(bmcs);
                    return bmcs;
                }
            }

            if (digTag == 0) {
                back = true;
                continue;
            } else {
                // Only plain spaces are skipped after the digits, while Chinese spaces are also
                // skipped before them.
                while (TextEncoding.isSpace(wc[0])) {
                    if (!stream.next(wc)) {
                        removeDupChapters(bmcs);
                        return bmcs;
                    }
                }
            }

            if (wc[0] == tag2) {
                bmc.add(wc[0]);
                long pos2 = stream.getBookmark();
                // Heading text is capped at 99 chars or the end of the line; the newline itself is
                // not stored.
                while (bmc.getContentLength() < 99 && stream.next(wc)) {
                    if (TextEncoding.isNewLine(wc[0]))
                        break;
                    bmc.add(wc[0]);
                }

                bmcs.add(bmc);
                // The stored object is handed to the list, so a fresh one is made next time
                // instead of clearing it.
                bmc = null;
                // Scanning resumes right after tag2, so the heading's own text is searched again
                // for further tags.
                stream.setBookmark(pos2);
            } else if (wc[0] == tag) {
                back = true;
                continue;
            } else {
                back = false;
                continue;
            }
        }
        return null;
    }

    /**
     * 删除内容重复的章节标示符
     */
    private void removeDupChapters(List<BookmarkWithContent> bookmarks) {
        String m_content = "";
        if (bookmarks != null && bookmarks.size() > 0) {
            for (int i = 0; i < bookmarks.size(); i++) {
                String currentContent = bookmarks.get(i).content.toString().replaceAll(" ", "");

                if (currentContent.equalsIgnoreCase(m_content)) {
                    if (i > 0) {
                        bookmarks.remove(i - 1);
                        i--;
                    }
                } else {
                    m_content = currentContent;
                }
            }
        }
    }

    /**
     * Skips offset chars, then matches findStr char by char. On a mismatch it rewinds to just
     * after the candidate's first char, so overlapping matches are found. Example: searching "aab"
     * in "aaab" fails at the third char of the candidate at 0, rewinds to 1, and matches there.
     * The result spans from the match start to the position after its last char. Cancellation is
     * checked once per candidate, and running out of text mid-match yields NoFound.
     */
    public SearchResult search(int offset, String findStr, SearchCallback callBack) {
        if (!isOpen() || isEof() || findStr == null || findStr.length() < 1) return SearchResult.NoFound;

        char[] wc = new char[2];
        int i;

        for (i = 0; i < offset; i++) {
            if (!stream.next(wc)) return SearchResult.NoFound;
        }

        while (callBack == null || !callBack.isCancel()) {
            long findPos = stream.getBookmark();
            if (!stream.next(wc)) return SearchResult.NoFound;

            if (findStr.charAt(0) != wc[0]) continue;

            long findNextPos = stream.getBookmark();
            boolean find = true;
            for (i = 1; i < findStr.length(); i++) {
                if (!stream.next(wc)) return SearchResult.NoFound;

                if (findStr.charAt(i) != wc[0]) {
                    find = false;
                    break;
                }
            }

            if (find) {
                return new SearchResult(true, findPos, stream.getBookmark());
            } else {
                stream.setBookmark(findNextPos);
            }
        }

        return SearchResult.NoFound;
    }

    public List<BookmarkWithContent> getAllChapters() {
        return stream != null ? stream.getTextFile().getAllChapters() : null;
    }

    public List<InnerFileInfo> getCompositeFileChapters() {
        return stream != null ? stream.getTextFile().getCompositeFileChapters() : null;
    }

    // 读取一行，读到文件尾时返回false
    public boolean readNextLine(IDocument doc, int maxLineWidth, TextLine line, ViewerSetting setting) {
        boolean hasWord = true;
        char[] wc = this.wc;

        boolean needMoveNext = false;
        line.bookmark.txtPos = stream.getBookmark();

        // A position different from where the last read ended means the stream was moved, so
        // whether this is a paragraph start is unknown and it is treated as not one.
        if (line.bookmark.txtPos != lastReadPos.txtPos) nextLineIsNewLine = false;

        if (nextLineIsNewLine && setting.txtTypeset.isFirstLineIndent) line.insertSpace(doc, maxLineWidth, line.bookmark.txtPos, (byte) setting.txtTheme.font.size);
        line.isParagFirstLine = nextLineIsNewLine;

        while (true) {
            long curPos = stream.getBookmark();
            if (!stream.next(wc)) {
                hasWord = false;
                break;
            }

            // Smart enter: after a newline the line goes on with the following text, unless
            // line.isEndOfSentence accepts the next char. In that case the char is pushed back and
            // the line ends.
            if (needMoveNext) {
                if (line.isEndOfSentence(wc[0])) {
                    stream.setBookmark(curPos);
                    break;
                } else {
                    needMoveNext = false;
                }
            }

            // At a paragraph start with indent on, source spaces are dropped because insertSpace
            // already added the indent.
            if (setting.txtTypeset.isFirstLineIndent && (TextEncoding.isSpace(wc[0]) || TextEncoding.isChineseSpace(wc[0])) && nextLineIsNewLine) continue;

            // A newline char directly followed by another has both consumed as one break;
            // otherwise the stream rewinds so the following char is read next time. A newline as
            // the last char of the text ends reading with false.
            if (TextEncoding.isNewLine(wc[0])) {
                curPos = stream.getBookmark();
                if (stream.next(wc)) {
                    if (!TextEncoding.isNewLine(wc[0])) stream.setBookmark(curPos);
                } else {
                    hasWord = false;
                    break;
                }

                nextLineIsNewLine = true;
                blankLineCount = 0;
                if (setting.txtTypeset.isSmartEnter) {
                    needMoveNext = true;
                    continue;
                }

                break;
            } else if (TextEncoding.isUnicodeNewLine(wc[0])) {
                nextLineIsNewLine = true;
                blankLineCount = 0;
                if (setting.txtTypeset.isSmartEnter) {
                    needMoveNext = true;
                    continue;
                }

                break;
            } else {
                nextLineIsNewLine = false;
            }

            // put refuses a char that does not fit. The stream rewinds so that char starts the
            // next line, or, with word break on, to the position doWordBreak reports so the
            // partial word moves down too. A negative result from doWordBreak falls back to the
            // plain rewind.
            if (!line.put(doc, wc[0], maxLineWidth, curPos)) {
                if (setting.txtTypeset.isWordBreak && line.isWordBreak(wc[0])) {
                    Bookmark bookmarks=new Bookmark();
                    int up = line.doWordBreak(maxLineWidth, bookmarks);
                    if (up >= 0)
                        stream.setBookmark(bookmarks.txtPos);
                    else
                        stream.setBookmark(curPos);
                } else {
                    stream.setBookmark(curPos);
                }
                break;
            }
        }

        // Recorded so the next call can tell whether it continues directly from here.
        lastReadPos.txtPos = stream.getBookmark();
        return hasWord;
    }

    // 读取标题行
    public boolean readTitleLine(IDocument doc, int maxLineWidth, TextLine line, ViewerSetting setting, String title) {
        boolean hasWord = true;
        char[] arr = title.toCharArray();
        for (char c : arr) {
            if (!line.putTitleLine(doc, c, maxLineWidth)) break;
        }

        return hasWord;
    }

    // 跳过空行读取下一行,行的位置记为开始读取时的位置
    public boolean readNextNonBlankLine(IDocument doc, int maxLineWidth, TextLine line, ViewerSetting setting) {
        boolean hasWord = true;
        long lineFirstCharPos = stream.getBookmark();
        while (hasWord) {
            if (!readNextLine(doc, maxLineWidth, line, setting)) {
                hasWord = false;
            } else if (setting.txtTypeset.zipBlankCount < 0 || !line.isEmpty() && !line.isBlank()) {
                break;
            } else
                line.init();
        }

        line.bookmark.txtPos = lineFirstCharPos;
        return hasWord;
    }

    /**
     * Appends one line for scrolling and optionally drops the top line. After a paragraph break
     * with zipBlankCount 1, the first call appends an empty paragraph-first line at the current
     * position without reading, and the following call reads text. Font settings are applied only
     * between initFontEnv and restoreFontEnv.
     */
    public boolean readScrollNextLine(IDocument doc, TextPage page, boolean removeHeadLine, ViewerSetting setting) {
        page.initFontEnv(doc, setting);

        boolean hasWord = !isEof();
        if (hasWord) {
            page.addEmptyLine(true);
            if (setting.txtTypeset.zipBlankCount == 1 && nextLineIsNewLine && blankLineCount == 0) {
                ++blankLineCount;
                TextLine line = page.lines.get(page.lines.size() - 1);
                line.isParagFirstLine = true;
                line.bookmark.txtPos = stream.getBookmark();
            } else {
                if (!readNextNonBlankLine(doc, page.maxLineWidth, page.lines.get(page.lines.size() - 1), setting)) {
                    hasWord = false;
                }
            }
        }

        if (removeHeadLine)
            page.removeFirstLine();

        page.restoreFontEnv(doc, setting);
        return hasWord;
    }

    /**
     * @param textDoc 当前文档
     * @return 返回当前内部文件的章节名
     * @title : 获取当前内部文件的章节名
     */
    public String getChapterTitle(IDocument textDoc) {
        // Trimmed title of the document's current inner file, or empty when there is none.
        String title = "";
        if (textDoc.getCurOpenInnerFile() != null && !StringUtil.isEmpty(textDoc.getCurOpenInnerFile().title)) {
            title = textDoc.getCurOpenInnerFile().title.trim().toString();
        }
        return title;
    }

    public boolean readNextPage(IDocument doc, TextPage page, ViewerSetting setting) {
        page.initFontEnv(doc, setting);

        boolean hasWord = true;

        String title = getChapterTitle(doc);
        String formatName = (String) doc.getFormatName();
        // Only documents whose format name is "KOT" (any case) and that have a chapter title get
        // the title-aware layout.
        if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(formatName) && formatName.equalsIgnoreCase("KOT")) { // 处理章节标题
            hasWord = readOnlineBookNextPage(doc, page, setting, title, hasWord);
        } else {// 处理本地文件或者未在章节标题
            hasWord = readLocalBookNextPage(doc, page, setting, hasWord);
        }

        page.restoreFontEnv(doc, setting);
        return hasWord;
    }

    /**
     * 处理本地文件
     *
     * @param hasWord 是否有文字
     */
    private boolean readLocalBookNextPage(IDocument doc, TextPage page, ViewerSetting setting, boolean hasWord) {
        for (int i = page.lines.size(); i < page.maxLineCount; ++i) {
            page.addEmptyLine(true);
            if (setting.txtTypeset.zipBlankCount == 1 && nextLineIsNewLine && blankLineCount == 0) {
                ++blankLineCount;
                TextLine line = page.lines.get(page.lines.size() - 1);
                line.isParagFirstLine = true;
                line.bookmark.txtPos = stream.getBookmark();
            } else if (!readNextNonBlankLine(doc, page.maxLineWidth, page.lines.get(page.lines.size() - 1), setting)) {
                hasWord = false;
                break;
            }
        }

        return hasWord;
    }

    /**
     * 处理带章节标题的在线书籍
     *
     * @param title   处理标题问题
     * @param hasWord 是否有文字
     */
    private boolean readOnlineBookNextPage(IDocument doc, TextPage page, ViewerSetting setting, String title, boolean hasWord) {
        // Title lines are laid out only when the stream is at position 0, i.e. at the start of the
        // current inner file.
        boolean isFirstLine = false;
        if (stream.getBookmark() == 0)
            isFirstLine = true;

        // 需要计算多少行标题，在第一行前面
        int h = setting.txtTheme.font.getHeight();
        int w = setting.txtTheme.font.getWidth();

        Rect rect = setting.getTextArea(false);

        // 1. 拆分标题
        ArrayList<String> strArr = getTitleLineArrayNew(title, rect, w, setting, doc);
        int titleHeight = isFirstLine ? strArr.size() : 0;

        // Index after the leading empty lines and the title lines, where body text begins.
        page.titleLineEnd = page.emptyLineEnd + titleHeight;// 标题的行数，等价于第一排内容的行数
        // 2. 插入前面多余的空行
        int totalDisRect = h * 3 / 2;
        int maxlines = page.maxLineCount;

        // Example: area top 0 and bottom 1000, h 40, two title lines, emptyLineEnd 2. totalDisRect
        // is 60, maxheight = 1000 - 120 - 0 - 80 = 800, maxLine 20, and maxlines = 20 + 2 - 1 =
        // 21.
        int maxheight = rect.bottom - totalDisRect * titleHeight - rect.top - page.emptyLineEnd * h;
        int maxLine = (maxheight) / h;
        if (isFirstLine) {
            maxlines = maxLine + titleHeight - 1; // 标题行作为一行处理
        } else
            maxlines = page.maxLineCount;

        for (int i = page.lines.size(); i < maxlines; ++i) {
            // The leading empty lines are added once, before the first loop line, and do not count
            // toward i.
            if (i == 0 && isFirstLine) {
                for (int k = 0; k < page.emptyLineEnd; k++) {
                    page.addEmptyLine(true);
                }
            }

            page.addEmptyLine(true);
            if (setting.txtTypeset.zipBlankCount == 1 && nextLineIsNewLine && blankLineCount == 0) {
                ++blankLineCount;
                TextLine line = page.lines.get(page.lines.size() - 1);
                line.isParagFirstLine = true;
                line.bookmark.txtPos = stream.getBookmark();

                // The inserted blank line can also carry a title line, so the title still appears
                // on lines with index below titleHeight.
                if (isFirstLine && i < titleHeight) {// 处理标题
                    readTitleLine(doc, page.maxLineWidth, page.lines.get(page.lines.size() - 1), setting, strArr.get(i));
                    page.lines.get(page.lines.size() - 1).isTitleLine = true;
                }
            } else if (isFirstLine && i < titleHeight) {
                readTitleLine(doc, page.maxLineWidth, page.lines.get(page.lines.size() - 1), setting, strArr.get(i));
                page.lines.get(page.lines.size() - 1).isTitleLine = true;
            }
            else {// 剩余内容行
                // Past the title lines, body text is read as usual; hitting the end clears the
                // title mark on the last line.
                if (!readNextNonBlankLine(doc, page.maxLineWidth, page.lines.get(page.lines.size() - 1), setting)) {
                    page.lines.get(page.lines.size() - 1).isTitleLine = false;
                    hasWord = false;
                    break;
                }
            }

        }

        return hasWord;
    }

    // 1. 拆分标题
    public String[] getTitleLineArray(String title, Rect rect, int w, int h, int IntervalHeight, ViewerSetting setting) {
        int nlen = title.length();
        int widthLength = (rect.right - rect.left) / (w * 3 / 2);
        String[] strBuff = new String[IntervalHeight];
        int startIndex = 0;
        for (int k = 0; k < IntervalHeight; k++) {
            if (widthLength > nlen) {
                strBuff[k] = title;
            } else if (widthLength < nlen) {
                if (startIndex + widthLength < nlen)
                    strBuff[k] = title.substring(startIndex, startIndex + widthLength);
                else {
                    strBuff[k] = title.substring(startIndex, nlen);
                }
            } else {
                if (startIndex + widthLength < nlen)
                    strBuff[k] = title.substring(startIndex, startIndex + widthLength);
                else
                    strBuff[k] = title.substring(startIndex, nlen);
            }
            startIndex = startIndex + widthLength;
        }
        return strBuff;
    }

    // 1. 拆分标题
    public ArrayList<String> getTitleLineArrayNew(String title, Rect rect, int w, ViewerSetting setting, IDocument doc) {
        int localWidth = rect.right - rect.left; // 相对坐标
        int width = 0;
        TextDocument docT = (TextDocument) doc;
        char[] strArr = title.toCharArray();
        int strLength = strArr.length;
        // The buffer holds at most 128 characters per title line. Each line's String is made of
        // the r characters filled in, not the whole buffer with its zero padding.
        char[] strBuff = new char[128]; // 128 增加够用 临时变量控制
        ArrayList<String> strBuffNew = new ArrayList<String>();
        int r = 0;
        for (int k = 0; k < strLength; k++) {
            width += docT.getWidth(strArr[k]) * 3 / 2;
            strBuff[r++] = strArr[k];
            if (w * 3 / 2 + width >= localWidth && width<=localWidth) {
                    width = 0;
                    strBuffNew.add(new String(strBuff, 0, r));
                    r = 0;
                    strBuff = new char[128];
            } else if (k == strLength - 1) {
                strBuffNew.add(new String(strBuff, 0, r)); // 最后一行处理
            }
        }

        return strBuffNew;
    }

    /**
     * Encoder type 10 is handled by readPrevParagraphAnsi. Otherwise chars are collected backward:
     * the first newline is skipped and a second newline or a Unicode newline stops the scan.
     * Newlines are not stored, and the text is reversed at the end into reading order. The stream
     * is left where the backward scan stopped, which readPrevPage uses as the paragraph's
     * bookmark.
     */
    public boolean readPrevParagraph(TextParagraph parag) {
        final ITextEncoding enc = stream.getTextFile().getEncoder();
        if (enc.getType() == 10)
            return readPrevParagraphAnsi(parag);

        boolean hasWord = true;

        char[] wc = this.wc;
        int newLineCount = 0;
        while (true) {
            if (!stream.prev(wc)) {
                hasWord = false;
                break;
            }
            if (TextEncoding.isNewLine(wc[0])) {
                if (++newLineCount < 2) continue;
            } else if (!TextEncoding.isUnicodeNewLine(wc[0])) {
                if (parag.put(wc[0], stream.getBookmark())) continue;
                // A char the full paragraph refused is stepped over forward again, so the stream
                // stays just after the stored text.
                stream.next(wc);
            }
            break;
        }

        parag.reverse();

        return hasWord;
    }

    /**
     * Walks back until two newlines in a row, a Unicode newline or maxCount chars. It then steps
     * forward over the newlines it crossed and reads forward to the original position, so chars
     * are stored in order with their positions. Finally it seeks to where the backward walk
     * stopped, or to 0 at the start of text.
     */
    public boolean readPrevParagraphAnsi(TextParagraph parag) {
        boolean hasWord = true;
        char[] wc = this.wc;
        long endPos = stream.getBookmark();

        int newLineCount = 0, len = 0;
        while (newLineCount < 2 && len < parag.maxCount) {
            if (!stream.prev(wc)) {
                hasWord = false;
                break;
            }

            if (TextEncoding.isNewLine(wc[0]))
                ++newLineCount;
            else if (TextEncoding.isUnicodeNewLine(wc[0])) {
                newLineCount = 1;
                break;
            } else {
                newLineCount = 0;
                ++len;
            }
        }

        long startPos = hasWord ? stream.getBookmark() : 0;

        // Only the newlines at the stopping end are skipped; a non-newline char resets the count
        // during the walk.
        for (; newLineCount > 0; --newLineCount)
            stream.next(wc);

        long curPos = stream.getBookmark();
        while (curPos < endPos) {
            stream.next(wc);
            parag.put(wc[0], curPos);

            curPos = stream.getBookmark();
        }

        stream.setBookmark(startPos);

        return hasWord;
    }

    public boolean readPrevPage(IDocument doc, TextPage page, ViewerSetting setting) {
        return readPrevPage(doc, page, 0, setting);
    }

    /**
     * Builds the page upward from the current position by inserting whole paragraphs at the top
     * until it is full, or until minLineCount lines exist when that is positive. The stream is
     * sought back to its starting position afterwards. With zipBlankCount 0 blank paragraphs are
     * dropped; with 1 an empty paragraph is inserted above each text paragraph; negative values
     * insert all paragraphs.
     */
    public boolean readPrevPage(IDocument doc, TextPage page, int minLineCount, ViewerSetting setting) {
        long bm = stream.getBookmark();
        boolean hasWord = true;
        TextParagraph parag = new TextParagraph();
        TextParagraph emptyParag = new TextParagraph();

        page.initFontEnv(doc, setting);

        while (!page.isFull() && hasWord) {
            hasWord = readPrevParagraph(parag);
            if (!hasWord && parag.isBlank()) break;

            switch (setting.txtTypeset.zipBlankCount) {
                case 0:
                    if (!parag.isBlank()) page.insertHeader(doc, parag, stream.getBookmark(), setting);
                    break;
                case 1:
                    if (!parag.isBlank()) {
                        page.insertHeader(doc, parag, stream.getBookmark(), setting);
                        page.insertHeader(doc, emptyParag, stream.getBookmark(), setting);
                    }
                    break;
                default:
                    if (setting.txtTypeset.zipBlankCount < 0) page.insertHeader(doc, parag, stream.getBookmark(), setting);
            }

            if (minLineCount > 0 && page.lines.size() >= minLineCount) break;

            // The paragraph object is reused for the next read, so it is emptied here.
            parag.setEmpty();
        }

        stream.setBookmark(bm);
        page.restoreFontEnv(doc, setting);

        return hasWord;
    }

    /**
     * Both isEof and isBof require an open stream.
     */
    public boolean isEof() {
        return stream.isEof();
    }

    public boolean isBof() {
        return stream.isBof();
    }

    /**
     * Scans forward from the bookmark to a paragraph boundary and stores that boundary's position
     * in the bookmark. Boundaries are a Unicode newline, or a newline followed by a newline, a
     * Unicode newline or a Chinese space. Any newline also counts once more than 1024 chars were
     * passed. The result is false when the end of text comes first.
     */
    public boolean findFirstNonChinese(Bookmark bookmark) {
        boolean hasWord = false, finished = false;
        if (!setBookmark(bookmark)) return hasWord;

        char[] wc = this.wc;
        char[] wc1 = this.wc1;
        int count = 0;
        while (!finished) {
            bookmark.txtPos = stream.getBookmark();
            if (!stream.next(wc)) break;

            if (TextEncoding.isUnicodeNewLine(wc[0])) {
                stream.setBookmark(bookmark.txtPos);
                hasWord = true;
                break;
            }

            if (TextEncoding.isNewLine(wc[0])) {
                // The char after a newline is consumed while checking it; if it is ordinary text
                // the scan goes on after it.
                if (stream.next(wc1)) {
                    if (TextEncoding.isUnicodeNewLine(wc1[0]) || TextEncoding.isNewLine(wc1[0])
                            || TextEncoding.isChineseSpace(wc1[0]) || count > 1024) {
                        hasWord = true;
                        break;
                    }
                } else {
                    return hasWord;
                }
            }

            ++count;
        }

        return hasWord;
    }

    /**
     * Backward counterpart of findFirstNonChinese with no length limit. A Unicode newline or a
     * newline preceded by a newline, Unicode newline or Chinese space sets the bookmark. For the
     * newline case the bookmark goes to the preceding char's position. A newline at the very start
     * of text ends the scan with false.
     */
    public boolean findPrevFirstNonChinese(Bookmark bookmark) {
        boolean hasWord = false;
        if (!setBookmark(bookmark)) return hasWord;

        char[] wc = this.wc;
        char[] wc1 = this.wc1;
        while (stream.prev(wc)) {
            if (TextEncoding.isUnicodeNewLine(wc[0])) {
                bookmark.txtPos = stream.getBookmark();
                hasWord = true;
                break;
            }

            if (TextEncoding.isNewLine(wc[0])) {
                if (stream.prev(wc1)) {
                    if (TextEncoding.isUnicodeNewLine(wc1[0]) || TextEncoding.isNewLine(wc1[0]) || TextEncoding.isChineseSpace(wc1[0])) {
                        bookmark.txtPos = stream.getBookmark();
                        hasWord = true;
                    } else {
                        continue;
                    }
                }

                break;
            }
        }

        return hasWord;
    }

    /**
     * Invalid positions become 0. Fixed-width encodings round down to a char boundary, e.g. a max
     * byte count of 2 turns 13 into 12, and this reports modified even if unchanged. Other
     * encodings try the forward and then the backward boundary search. The result is false when no
     * stream is open.
     */
    public boolean adjustBookmark(Bookmark bookmark) {
        boolean modified = false;

        if (stream != null) {
            if (!stream.isValidBookmark(bookmark.txtPos)) {
                bookmark.txtPos = 0;
                modified = true;
            } else {
                final ITextEncoding enc = stream.getTextFile().getEncoder();
                if (enc.isFixedBytes()) {
                    bookmark.txtPos = (bookmark.txtPos / enc.getMaxByteCount()) * enc.getMaxByteCount();
                    modified = true;
                } else if (findFirstNonChinese(bookmark) || findPrevFirstNonChinese(bookmark)) {
                    modified = true;
                }
            }
        }

        return modified;
    }

    /**
     * Seeks, then reads the previous paragraph only to set nextLineIsNewLine: it is true when no
     * char precedes the position before a break, e.g. at position 0. The stream is sought again
     * because that read moved it. lastReadPos is set to the same position so readNextLine keeps
     * the flag.
     */
    public boolean setBookmark(Bookmark bookmark) {
        boolean hasWord = true;

        if (bookmark == null || !stream.setBookmark(bookmark.txtPos)) {
            hasWord = false;
        } else {
            lastReadPos.txtPos = bookmark.txtPos;
            TextParagraph parag = new TextParagraph();
            readPrevParagraph(parag);
            if (parag.isEmpty())
                nextLineIsNewLine = true;
            else
                nextLineIsNewLine = false;
            stream.setBookmark(bookmark.txtPos);
        }

        return hasWord;
    }

    /**
     * A new Bookmark, so callers can change it without moving the stream.
     */
    public Bookmark getStreamCurPos() {
        return new Bookmark(stream.getBookmark());
    }

}
