/*
 * Keeps a scrollable chat history. addWrappedLines word-wraps styled message segments into rows
 * held in a fixed-size ring buffer. paint draws the visible rows with a highlight over the whole
 * selected message and a scroll bar, and the scroll methods move the view and the selection by a
 * row, a message or a page. Each segment string begins with a style char: the low nibble is the
 * foreground, the next nibble the background, and bits 0x100/0x200/0x400 are
 * bold/italic/underline. A row whose first segment text begins with '\r' starts a message, and
 * navigation finds message bounds by walking rows to that marker.
 */
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatView {

    // ring buffer of wrapped rows, each row a list of style-prefixed segments
    private String[][] lines;
    /**
     * This is the next slot addLine writes, and once the buffer is full it is also the oldest row,
     * so logical row i lives at (i+writeIndex+pendingRows)%capacity. While the buffer is filling,
     * writeIndex+pendingRows equals capacity and row i is slot i.
     */
    private int writeIndex;   
    /**
     * Logical index of the first row of the selected message, or -1 after reset.
     */
    private int selStart;     
    /**
     * Logical index of the last row of the selected message; isAtEnd compares it with the newest
     * row.
     */
    private int selEnd;       
    private int scrollTop;   
    /**
     * Rows that fit, one fewer than height/lineHeight; e.g. height 200 and lineHeight 20 give 9.
     */
    private int visibleLines; 
    // rows of the ring buffer that have not been filled yet
    private int pendingRows;  
    private int height;       
    private int width;        
    private int left;         
    /**
     * Y of the column divider lines drawn by drawFrame.
     */
    private int gridY;        
    private int top;          
    private boolean scrollbarVisible;
    
    /**
     * Row count of the ring buffer, read once from historySize; reset reallocates with the same
     * value.
     */
    private final int capacity;      
    private ViewConfig config;
    private int highlightColor;
    
	public ChatView(ViewConfig cfg, int w, int h, int y, int gy, int x, boolean sbOn) {
        selStart = -1;
        selEnd = -1;
        scrollbarVisible = true;
        highlightColor = ThemeConfig.themeColor(SettingsStore.colorNick);
        this.config = cfg;
        this.height = h;
        this.width = w;
        this.top = y;
        this.gridY = gy;
        this.left = x;
        this.visibleLines = (height/config.lineHeight)-1; 
        this.capacity = SettingsStore.historySize; 
        // reset allocates lines from capacity, so it has to follow the assignment above.
        reset();
    }

	
	/**
	 * Records whether the newest row is selected before the size changes. If so, scrollToEnd
	 * recomputes scrollTop for the new visibleLines so the latest message stays on screen;
	 * otherwise scrollTop is kept.
	 */
	public final void resize(int w, int h, int y) {
		boolean atEnd = isAtEnd();
		this.height = h;
		this.width = w;
		this.top = y;
		this.visibleLines = (height/config.lineHeight)-1;
		if (atEnd) scrollToEnd();
	}
	
	
	/**
	 * Returns false only when the selection reaches the newest row and the view shows it. If the
	 * selected message runs below the view, a press scrolls one row to reveal more of it;
	 * otherwise the next message is selected. Example: visibleLines 10, scrollTop 0, selection
	 * 8..9: the next message starts at row 10, and since 10+1 > 10, scrollTop becomes 1.
	 */
	public final boolean scrollLineDown() {
		if (selEnd>=capacity-pendingRows-1 && (scrollTop+visibleLines)>=capacity-pendingRows)
			return false;
		if (selEnd+1>scrollTop+visibleLines) { scrollTop++; return true; }
		selEnd++;
		// The scan runs to the next '\r' row or to the row count, which is one past the message.
		selStart = selEnd; selEnd++;
		while (selEnd<capacity-pendingRows && lines[(selEnd+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selEnd++;
		// Steps back onto the message's last row.
		if (selEnd<=capacity-pendingRows) selEnd--;
		if (selStart+1>scrollTop+visibleLines) scrollTop++;
		return true;
	}
	
	
	/**
	 * If the selected message starts above the view, a press scrolls up one row. Otherwise the
	 * previous message is selected, and the view follows if that message ends above it. Returns
	 * false only when selStart and scrollTop are both at 0.
	 */
	public final boolean scrollLineUp() {
		if (selStart>0 || scrollTop>0) {
			if (selStart<scrollTop) { scrollTop--; return true; } 
			// The new end is the row before the old start, and the loop walks back to that
			// message's '\r' row.
			selStart--; selEnd = selStart;
			while (selStart>0 && lines[(selStart+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selStart--;
			if (selEnd<scrollTop) scrollTop--;
			return true;
		}
		return false;
	}
	
	
	/**
	 * The view advances a full page only when the selection covers the bottom visible row; either
	 * way, the message holding the bottom visible row becomes the selection. Example: visibleLines
	 * 10, scrollTop 0 and selection 5..9 give scrollTop 10 and select the message holding row 19.
	 * Reaching the last page hands off to scrollToEnd.
	 */
	public final boolean pageDown() {
		if (scrollTop+visibleLines>=capacity-pendingRows) return scrollToEnd();
		if (selStart<=scrollTop+visibleLines-1 && selEnd>=scrollTop+visibleLines-1) scrollTop += visibleLines;
		if ((scrollTop+visibleLines)>=capacity-pendingRows) { return scrollToEnd(); }
		selStart = selEnd = scrollTop + visibleLines -1;
		while (selStart>0 && lines[(selStart+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selStart --;
		selEnd = selStart + 1;
		while (selEnd <capacity-pendingRows && lines[(selEnd+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selEnd++;
		if (selEnd<=capacity-pendingRows) selEnd--;
		return true;
	}
	
	/**
	 * Mirrors pageDown using the top visible row, and falls back to scrollToTop once scrollTop
	 * would go below 0.
	 */
	public final boolean pageUp() {
		if (scrollTop==0) return scrollToTop();
		if (selStart<=scrollTop && selEnd>=scrollTop) scrollTop -= visibleLines;
		if (scrollTop<0) return scrollToTop();
		selStart = selEnd = scrollTop;
		while (selStart>0 && lines[(selStart+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selStart --;
		selEnd = selStart + 1;
		while (selEnd <capacity-pendingRows && lines[(selEnd+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selEnd++;
		if (selEnd<=capacity-pendingRows) selEnd--;
		return true;
	}
	
	/**
	 * Shows the last visibleLines rows, or starts at row 0 when fewer exist, and selects the
	 * newest message. With an empty buffer both selection bounds become -1.
	 */
	public final boolean scrollToEnd() {
		scrollTop = capacity-pendingRows-visibleLines;
		if (scrollTop<0) scrollTop = 0;
		selStart = selEnd = capacity-pendingRows-1;
		while (selStart>0 && lines[(selStart+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selStart--;
		return true;
	}
	
	/**
	 * Returns false when the view is at row 0 and the first message is already selected.
	 */
	public final boolean scrollToTop() {
		if (scrollTop==0 && selStart==0) return false;
		selEnd = selStart = 0;
		scrollTop = 0;
		selEnd++;
		while (selEnd <capacity-pendingRows && lines[(selEnd+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selEnd++;
		if (selEnd<=capacity-pendingRows) selEnd--;
		return true;
	}
	
	/**
	 * Concatenates the segments of all selected rows. useCtcp keeps the 0x17-0x1a marker chars,
	 * and includesCr puts %n% between rows and forces colors to be written again on each row.
	 * useStyle turns style-char changes into %b%, %i%, %u% and %c% codes. Returns an empty string
	 * when nothing is selected.
	 */
	public final String getSelectedText(boolean useStyle, boolean useCtcp, boolean includesCr) {
		int curFore = -1;
		int curBack = -1;
		boolean bold, italic, underline;
		bold = italic = underline = false;
		boolean reset = false;
		
		if (selStart==-1 || selEnd==-1) return "";
		String S = "";
		
		for (int i=selStart;i<=selEnd;i++) {
			// Uses the same slot mapping as elsewhere: slot i while filling, rows from writeIndex
			// once full.
			String[] S2 = lines[(pendingRows==0)?((i+writeIndex)%capacity):i]; //ссылка на строку без копирования
			if (i>selStart && includesCr) { S = S + "%n%"; curFore = -1; curBack = -1; }
			
			for (int j=0;j<S2.length;j++) {
				char c = S2[j].charAt(0);
				
				String s3;
				if ((s3 = StringUtil.decodeText(S2[j].substring(1))).charAt(0)=='\r') s3 = s3.substring(1); //получаем стиль, декодим текст, убираем CR
				
				if (!useCtcp) s3 = StringUtil.stripCodes(s3, new String[]{"\u0019", "\u001a", "\u0017", "\u0018"}); //если не нужно СТСР
				
				if (useStyle) {
					// Each flag emits its code only on a change, so a run of bold segments yields
					// one %b% before and one after.
					if ((c & 0x100)!=0) { if (bold == false) { S+="%b%"; bold = true; } }
					else { if (bold) { S+="%b%"; bold = false; } }
					if ((c & 0x200)!=0) { if (italic == false) { S+="%i%"; italic = true; } }
					else { if (italic) { S+="%i%"; italic = false; } }
					if ((c & 0x400)!=0) { if (underline == false) { S+="%u%"; underline = true; } }
					else { if (underline) { S+="%u%"; underline = false; } }
					
					// Example: style 0x0104 on a row's first segment gives bold, F=4, B=0 and the
					// output %b%%c%04.
					int F = c&0x000f;
					int B = (c&0x00f0) >> 4;
					if (curFore != F || curBack != B) {
						reset = ((c&(~0x0800))==0xfffff7ff);
							// The background is written as ,BB only when it changed and this is
							// not the row's first segment.
							S = S + "%c%" + ((reset)?("%c%"):((F<10)?("0"+F):(""+F)) + ((curBack != B && j>0)?(","+((B<10)?("0"+B):(""+B))):""));
					}
					curFore = F; curBack = B;
				} 
				S = S + s3;
            }
        }
		// A trailing %c% closes the last color code unless reset was set.
		return S + ((useStyle && !reset)?("%c%"):"");
    }

	
	/**
	 * True when the selection ends on the newest row, including an empty buffer with selEnd -1.
	 */
	public final boolean isAtEnd() {
		if (selEnd==capacity-pendingRows-1) return true;
		return false;
	}
	
	/**
	 * Writes a row at writeIndex and advances it modulo capacity. While the buffer is filling,
	 * existing rows keep their logical indexes. Once it is full, the oldest row is overwritten and
	 * every row shifts down one index, so scrollTop, selStart and selEnd are decremented to keep
	 * pointing at the same content. A selection ending at row 0, or none at all, is left
	 * unchanged.
	 */
	private void addLine(String[] newLine) {
		
		lines[writeIndex] = newLine;
		writeIndex = (writeIndex + 1) % capacity;
        
        
        if (pendingRows>0) { pendingRows--; }
        else if (selEnd > 0){
        	scrollTop--; if (scrollTop<0) scrollTop = 0;
            selStart--; if (selStart<0) selStart = 0;
            selEnd--;
        }
		
	}
	
	/**
	 * Wraps one message into rows no wider than width-5 pixels and appends them with addLine. The
	 * style char is removed from each wl entry in the caller's array. S1 is the pixel width used
	 * on the current row, and word is the current segment's text not yet placed in a finished row.
	 * subtoks and cols collect the row's finished segments and their styles.
	 */
	public final void addWrappedLines(String[] wl) {
		int S1 = 0; 
		
		Vector subtoks = new Vector();
		Vector cols = new Vector();
		
		Font fnt = null;
		// Font size 4 selects the activeFont fonts; any other value uses a system font of that
		// size.
		if (SettingsStore.fontSize!=4) { fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SettingsStore.fontSize); }

		// Set when the previous segment ended with a space, which decides whether an overflowing
		// segment moves to a new row or is cut mid-word.
		boolean space = false;
		
		for (int i=0;i<wl.length;i++) {
			String S = null;
			String word = null;
			char c = wl[i].charAt(0);
			wl[i] = wl[i].substring(1);
			
			// Clears bit 0x0800 so it reaches neither the font style nor the stored style char.
			if ((c&0x0800)==0x0800) c ^= 0x0800;
			
			if (SettingsStore.fontSize==4) {
				if (((c>>8) & 0x0F & 0x1)!=0) mIRC.activeFont=mIRC.boldFont; else mIRC.activeFont=mIRC.plainFont;
			} else {
				// Bits 8-11 map onto the MIDP STYLE_BOLD, STYLE_ITALIC and STYLE_UNDERLINED flags.
				fnt = Font.getFont(Font.FACE_SYSTEM, (c>>8) & 0x0F, SettingsStore.fontSize);
			}
			
			String[] list = StringUtil.split(wl[i], " ");
			
			for (int j=0;j<list.length;j++) {
				int L2;
				if (SettingsStore.fontSize==4) L2 = mIRC.activeFont.measure(" "+list[j]);
				else L2 = fnt.stringWidth(" "+list[j]);
				
				// A segment's first word is checked on its own. A later word that overflows closes
				// the row with the text gathered so far and opens the next row as " "+word; one
				// that fits is appended after a single space.
				if (word==null) { 
					word = list[j];
					int L3;
					if (SettingsStore.fontSize==4) L3 = mIRC.activeFont.measure(word);
					else L3 = fnt.stringWidth(word);
					if (S1 + L3 > (width-5)) { 
						// After a mid-word boundary the word is cut to fill the row. After a
						// space, the row is closed with no text from this segment, and the word
						// opens the next row with a leading space, which paint indents.
						if (!space) { 
							int p = 1; 
							
							if (SettingsStore.fontSize==4)
								while (((S1+mIRC.activeFont.measure(word.substring(0,p)))<(width-5))) { p++; }
							else
								while (((S1+fnt.stringWidth(word.substring(0,p)))<(width-5))) { p++; }
							
							// back off up to three characters so a multi-byte character is not cut
							int z = 0;
							while (!(z>=3 || p<=0)) {
								try { StringUtil.decodeUtf(StringUtil.toCharset(word.substring(0,p), SettingsStore.charset),false); break; }
								catch (UTFDataFormatException ex) { p--; }
								z++;
							}
							// Cuts one char before the found length so the kept part stays under
							// the limit; p is at least 1.
							if (p<=0) p=1; S = word.substring(0,p-1); word = word.substring(p-1);
						} else { S = ""; word = " "+word; }
						S1 = 0;
					}
					if (SettingsStore.fontSize==4) S1 += mIRC.activeFont.measure(word);
					else S1 += fnt.stringWidth(word);
				} else if (S1 + L2 > (width-5)) { S = word; word = (" "+list[j]); if (SettingsStore.fontSize==4) S1 = mIRC.activeFont.measure(word); else S1 = fnt.stringWidth(word); }
				else { word = word + " " + list[j]; S1 += L2; }
				
				// Flushes S as the last segment of a finished row, then keeps cutting word into
				// full rows while it is still wider than a row.
				while (S!=null) {
					// An empty S adds no segment but still finishes the row.
					if (!S.equals("")) {
						subtoks.addElement(S);
						cols.addElement(new Character(c));
					}
					
					String[] w2 = new String[subtoks.size()]; 
					for (int k=0;k<w2.length;k++) {
						w2[k] = "";
						w2[k] = w2[k] + ((Character)cols.elementAt(k)).charValue();
						w2[k] = w2[k] + ((String)subtoks.elementAt(k));
					}
					
					addLine(w2); 
					
					subtoks.removeAllElements(); 
					cols.removeAllElements(); 
					
					int L3;
					
					if (SettingsStore.fontSize==4) L3 = mIRC.activeFont.measure(word);
					else L3 = fnt.stringWidth(word);
					
					// The word alone is too wide, so a row-width prefix is split off and the loop
					// emits it.
					if (L3>(width-5)) {
						int p = 1;
						
						if (SettingsStore.fontSize==4)
							while ((mIRC.activeFont.measure(word.substring(0,p)))<(width-5)) p++;
						else
							while (fnt.stringWidth(word.substring(0,p))<(width-5)) p++;
						
						int z = 0;
						while (!(z>=3 || p<=0)) {
							try { StringUtil.decodeUtf(StringUtil.toCharset(word.substring(0,p-1), SettingsStore.charset),false); break; }
							catch (UTFDataFormatException ex) { p--; }
							z++;
						}
						
						if (p<=0) p=1; S = word.substring(0,p-1); word = word.substring(p-1);
						if (SettingsStore.fontSize==4) S1 = mIRC.activeFont.measure(word);
						else S1 = fnt.stringWidth(word);
					} else S = null;
				}
			}
			// The segment's remaining text stays pending so the next segment continues on the same
			// row.
			subtoks.addElement(word); 
			cols.addElement(new Character(c));
			if (word.length()>0 && word.charAt(word.length()-1)==' ') space = true; else space = false;
		}
		
		// Emits the final partial row.
		if (subtoks.size()>0 && cols.size()>0) {
			String[] w2 = new String[subtoks.size()]; 
			for (int k=0;k<w2.length;k++) {
				w2[k] = "";
				w2[k] = w2[k] + ((Character)cols.elementAt(k)).charValue();
				w2[k] = w2[k] + ((String)subtoks.elementAt(k));
			}
			
			addLine(w2); 
			subtoks.removeAllElements(); 
			cols.removeAllElements();
		}
	}
	
	/**
	 * Draws a light-blue frame with corner boxes, using a unit of lineHeight or width/15,
	 * whichever is larger. It then draws config.columns-1 vertical dividers at gridY, each one
	 * lineHeight tall.
	 */
	private void drawFrame(Graphics G) {
		int S = config.lineHeight; if (S<(width/15)) S = (width/15);
		G.setColor(180,180,255);
		
		G.drawLine((S << 1) ,top+S,width-(S*3),top+S);
		
		G.drawLine(0,top,width,top); 
		G.drawLine(0,top+((S << 1)),(S << 1) ,top+((S << 1)));
		G.drawLine((S << 1) ,top,(S << 1) ,top+((S << 1)));
		G.drawLine(width-(S*3),top+((S << 1)),width-S,top+((S << 1)));
		G.drawLine(width-(S*3),top,width-(S*3),top+((S << 1)));
		
		G.drawLine((S << 1) ,top+height-S,width-(S*3),top+height-S);
		G.drawLine(0,top+height,width,top+height); 
		G.drawLine(0,top+height-((S << 1)),(S << 1) ,top+height-((S << 1)));
		G.drawLine((S << 1) ,top+height-((S << 1)),(S << 1) ,top+height);
		G.drawLine(width-(S*3),top+height-((S << 1)),width-S,top+height-((S << 1)));
		G.drawLine(width-(S*3),top+height-((S << 1)),width-(S*3),top+height);
		G.drawLine(S,top+((S << 1)),S,top+height-((S << 1)));
		G.drawLine(width-((S << 1)),top+((S << 1)),width-((S << 1)),top+height-((S << 1)));
		G.drawLine(width-S,top,width-S,top+height);
		G.drawLine(width-((S << 1)),top+height-S,width-S,top+height-S);
		G.drawLine(width-((S << 1)),top+height-S,width-((S << 1)),top+height);
		
		// Example: width 240 and 4 columns put dividers at x 60, 120 and 180.
		int dx = (width/config.columns);
		for (int i=1;i<config.columns;i++) {
			G.drawLine(dx*i,gridY,dx*i,gridY+config.lineHeight-1);
		}
		
	}
	
	/**
	 * Maps a pixel offset along the track to scrollTop, the inverse of the thumb formula in paint.
	 * Example: 100 rows, visibleLines 10, height-lineHeight 180 and pos 90 give 90*90/180 = 45.
	 * Moving down selects the message holding the new bottom row, moving up the one holding the
	 * new top row, and landing on the last page defers to scrollToEnd.
	 */
	public final boolean scrollToPosition(int pos) { 
		if (capacity-pendingRows<=visibleLines) return false; // no scroll bar to move
		int S = pos*(capacity-pendingRows-visibleLines)/(height-config.lineHeight); 
		
		if (S==scrollTop) return false;
		
		if (S>scrollTop) { scrollTop = S; selStart = selEnd = S+visibleLines-1; } 
        if (S<scrollTop) { scrollTop = S; selEnd = selStart = S; }
        while (selStart>0 && lines[(selStart+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selStart --;
		selEnd = selStart + 1;
		while (selEnd <capacity-pendingRows && lines[(selEnd+writeIndex+pendingRows)%capacity][0].charAt(1)!='\r') selEnd++;
		if (selEnd<=capacity-pendingRows) selEnd--;
		
		if (scrollTop+visibleLines>=capacity-pendingRows) return scrollToEnd();
		
		return true;
	}
	
	/**
	 * Draws rows from scrollTop, stopping at the first empty slot while the buffer is filling,
	 * then the optional frame and the scroll bar. The span counters live outside the row loop, so
	 * a span carries across wrapped rows until a '\r' row resets it.
	 */
	public final void paint(Graphics G) {
		
		G.setFont(config.font);
		G.setColor(StringUtil.colorOf(SettingsStore.textColor));
		boolean selected;
		int ux = 0;
		int utrigger = 0;
		int fx = 0;
		int ftrigger = 0;
		
		for (int i=0;i<visibleLines;i++) {
			
			int x = 1+left;
			// lines.length equals capacity, so this is the usual logical-to-slot mapping.
			int cindex = (writeIndex+pendingRows+scrollTop+i)%lines.length;
			String[] S = lines[cindex];
			char oc = 0xff;
			
			if (S==null) break;
			
			// A row whose text begins with a space was wrapped at a space and is indented by one
			// space width.
			if (S[0].charAt(1)==' ') {
				if (SettingsStore.fontSize==4)
					x += mIRC.plainFont.measure(" ");
				else
					x += G.getFont().stringWidth(" ");
			}
			
			// Selected rows get the highlight fill, a dark edge on the selection's first and last
			// rows, and near-black text.
			if ((selected = (i>=(selStart-scrollTop) && i<=(selEnd-scrollTop)))) {
				G.setColor(highlightColor);
				G.fillRect(left,top+i*config.lineHeight,width-1,config.lineHeight);
				G.setColor(5,5,5);
				
				if (i==(selStart-scrollTop)) G.drawLine(left,top+i*config.lineHeight,width-1,top+i*config.lineHeight);
				if (i==(selEnd-scrollTop)) G.drawLine(left,top+(i+1)*config.lineHeight-1,width-1,top+(i+1)*config.lineHeight-1);
			}
			
			for (int j=0;j<S.length;j++) {
				char c = S[j].charAt(0); 
				if ((c&0x0800)==0x0800) c ^= 0x0800;
				
				String s = S[j].substring(1);
				// The control char may follow a single leading space, so op looks past it.
				char op = s.charAt(0);
				if (op==' ' && s.length()>1) op = s.charAt(1);
				
				// Marker chars are dropped from the drawn text, and a leading space is kept.
				if (op=='\r' || op==25 || op==26 || op==23 || op==24) {
					if (s.charAt(0)==' ')
						s = ' ' + s.substring(2);
					else
						s = s.substring(1);
				}
				
				// Char 25 opens and 26 closes an underline span, and 23 opens and 24 closes a
				// decoded span. Closes are capped at opens.
				if (op=='\r') { fx=0; ux=0; utrigger = 0; ftrigger = 0; }
				if (op==25) utrigger++;
				if (op==26) ux++;
				if (ux>utrigger) ux--;
				if (op==23) ftrigger++;
				if (op==24) fx++;
				if (fx>ftrigger) fx--;
				
				// Marker-only segments have already updated the counters before being skipped.
				if (s.equals("")) continue;
				// The first segment's leading space is covered by the indent applied above.
				if (s.charAt(0)==' ' && j==0) s=s.substring(1);
				
				// Font and colors change only when the style char differs, except on selected rows
				// or in touch mode 2, where spans can alter them.
				if (c!=oc || selected || SettingsStore.touchMode==2) {
				 
					char c2 = c;
					// Inside an open 25 span the text is underlined and drawn in color 0xc.
					if (utrigger>ux && (selected || SettingsStore.touchMode==2)) {
						c2 |= (0x0400);
					}
					if (SettingsStore.fontSize==4) {
						if (((c2>>8) & 0x0F & 0x1)!=0) mIRC.activeFont=mIRC.boldFont; else mIRC.activeFont=mIRC.plainFont;
					} else { 
						G.setFont(Font.getFont(Font.FACE_SYSTEM, (c2>>8) & 0x0F, SettingsStore.fontSize));
					}
					
					// Unselected text gets its background nibble painted behind it.
					if (!selected) {
						G.setColor(StringUtil.colorOf((c >> 4) & 0x0F));
						if (SettingsStore.fontSize==4) {
							G.fillRect(x,top+i*config.lineHeight,mIRC.activeFont.measure(s),config.lineHeight);
						} else {
							G.fillRect(x,top+i*config.lineHeight,G.getFont().stringWidth(s),config.lineHeight);
						}
					}
					
					if (utrigger>ux && (selected || SettingsStore.touchMode==2)) {
						G.setColor(StringUtil.colorOf(0xc));
					} else {
						G.setColor(StringUtil.colorOf(c&0x0f));
					}
					
					oc = c;
				}
				
				// In selected rows, text inside an open 23 span is decoded with decodeUtf; if
				// decoding throws, it is drawn unchanged.
				try { if (ftrigger>fx && selected) s = StringUtil.decodeUtf(StringUtil.toCharset(s,SettingsStore.charset),true); } catch (UTFDataFormatException ex) {}
				
				if (SettingsStore.fontSize==4) {
					if (((c>>8) & 0x0F & 0x1)!=0) mIRC.activeFont=mIRC.boldFont; else mIRC.activeFont=mIRC.plainFont;
					mIRC.activeFont.drawText(G,x,top+i*config.lineHeight,s,c&0x0f);
					x += mIRC.activeFont.measure(s);
				} else {
					G.drawString(s,x,top+i*config.lineHeight,Graphics.TOP | Graphics.LEFT);
					x += G.getFont().stringWidth(s);
				}
					               
			}
		}
		
		if (ThemeConfig.showGrid) drawFrame(G);
		
		// The thumb position is scrollTop scaled over height-lineHeight.
		if (scrollbarVisible && capacity-pendingRows>visibleLines) { 
			int marker = scrollTop*(height - config.lineHeight)/(capacity-pendingRows-visibleLines);
			
			G.setColor(ThemeConfig.themeColor(SettingsStore.colorForeground));
			G.drawLine(width - 3, ThemeConfig.scrollMargin, width - 3, ThemeConfig.scrollAreaHeight - ThemeConfig.scrollMargin);
			G.drawLine(width - 2, ThemeConfig.scrollMargin, width - 2, ThemeConfig.scrollAreaHeight - ThemeConfig.scrollMargin);
			G.setColor(ThemeConfig.themeColor(SettingsStore.colorHighlight));
			G.drawLine(width - 1, ThemeConfig.scrollMargin, width - 1, ThemeConfig.scrollAreaHeight - ThemeConfig.scrollMargin);
			G.setColor(200,200,200);
			
			int scrollY = marker+top;
			
			// Keeps the thumb from running past the bottom margin of the scroll area.
			if (top+marker+(config.lineHeight)>ThemeConfig.scrollAreaHeight-ThemeConfig.scrollMargin) {
				scrollY = ThemeConfig.scrollAreaHeight-(ThemeConfig.scrollMargin * 2);
			}
			
			G.fillRect(width-3, scrollY, 3, (config.lineHeight));
		}
		
	}
	
	/**
	 * Allocates a new empty buffer and returns to the filling state with no selection; System.gc
	 * requests collection of the old rows.
	 */
	public final void reset() {
		lines = new String[capacity][];
		selStart = selEnd = -1;
		pendingRows = capacity;
		writeIndex = 0;
		scrollTop = 0;
		
		System.gc();
	}

}
