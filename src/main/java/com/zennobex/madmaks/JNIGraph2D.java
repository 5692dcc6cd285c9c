/*
 * Exchanges image and text pixel data with native code through static fields. For images, the
 * caller sizes aImageFileData with fillImageFileData and fills it, and loadImage decodes it into
 * ARGB ints with width, height, pitch and an alpha flag. For text, the caller fills aTextChars and
 * iTextLen, initFontCache prepares an offscreen bitmap, and drawText renders into it and copies
 * the pixels to aTextData. buildLines word-wraps a string to a pixel width and returns the offsets
 * where lines end.
 */
package com.zennobex.madmaks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Vector;

public class JNIGraph2D
{
	public static Paint oFont = new Paint();
	public static Bitmap fontImage = null;
	public static Canvas fontCanvas = null;
	public static char   aTextChars[] = new char[10240];
	public static int    iTextLen = 0;
	
	public static byte   aImageFileData[] = null;
	public static int    iImageWidth = 0;
	public static int    iImageHeight = 0;
	public static int	 iImagePitch = 0;
	public static int	 iImageAlpha = 0;
	public static int    aImageData[] = null;
	
	public static int    iTextWidth = 0;
	public static int    iTextHeight = 0;
	public static int	 iTextPitch = 0;
	public static int	 iTextAlpha = 0;
	public static int    aTextData[] = null;
	
	public static int	iUseCustomFont = 0;
	public static int	iCustomFontStart = 0;
	public static int	iCustomFontEnd = 0;
	public static byte	iCustomFontWidthes[] = new byte[256];

	private static final Rect 			txtRct = new Rect();
	private static final Vector<Integer> lines = new Vector<Integer>();
	
	public static void fillImageFileData(int size)
	{
		aImageFileData = new byte[size];
	}
	
	/**
	 * Returns 0 on success and -1 when decoding fails. The file bytes are dropped either way, so
	 * each load needs a fresh fillImageFileData.
	 */
	public static int loadImage()
	{
		int ret = -1;
		Bitmap img = BitmapFactory.decodeByteArray(aImageFileData, 0, aImageFileData.length);
		aImageFileData = null;
		
		if(img != null)
		{
			iImageWidth = img.getWidth();
			iImageHeight = img.getHeight();
			// Pitch is bytes per row, at four bytes per ARGB pixel.
			iImagePitch = iImageWidth << 2;
			iImageAlpha = img.hasAlpha() ? 1 : 0;
			aImageData = new int[iImageWidth * iImageHeight];
			img.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight);
			ret = 0;
		}
		
		return ret;
	}
	
	public static void releaseImageData()
	{
		aImageFileData = null;
		aImageData = null;
	}
	
	public static void initFontCache(int w, int h)
	{
		// The bitmap and aTextData are reallocated only when the size changes; the typeface and
		// anti-aliasing are reapplied on every call.
		if(fontImage == null || fontImage.getWidth() != w || fontImage.getHeight() != h)
		{
			fontImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			fontCanvas = new Canvas(fontImage);
			fontImage.eraseColor(0);
			aTextData = new int[w * h];
		}
		
		oFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		oFont.setAntiAlias(true);
	}
	
	public static int getTextWidth(int size)
	{
		String str = new String(aTextChars, 0, iTextLen);
		oFont.setTextSize(size);
		// Tight glyph bounds are measured, not the advance width, so leading and trailing spaces
		// add nothing.
		oFont.getTextBounds(str, 0, str.length(), txtRct);
	    return (txtRct.width()<0 ? 0 : txtRct.width());
	}
	
	/**
	 * Needs initFontCache first. Text is drawn white with its baseline at -ascent, so the
	 * ascenders start at row 0. iTextWidth is the right edge of the bounds, and iTextHeight adds
	 * the bounds' bottom to ascent plus descent.
	 */
	public static void drawText(int size)
	{
		String str = new String(aTextChars, 0, iTextLen);
		
		oFont.setTextSize(size);
		fontImage.eraseColor(0);
		oFont.getTextBounds(str, 0, iTextLen, txtRct);
		oFont.setColor(0xffffffff);
		iTextWidth = txtRct.right;
		iTextHeight = (int)(-oFont.ascent() + oFont.descent() + txtRct.bottom);
		fontCanvas.drawText(str, 0, -oFont.ascent(), oFont);
		// Pixels are copied with the bitmap's full width as the row stride, so iTextPitch is that
		// width times four, not iTextWidth times four.
		if(iTextWidth > 0)
			fontImage.getPixels(aTextData, 0, fontImage.getWidth(), 0, 0, iTextWidth, iTextHeight);
		iTextPitch = fontImage.getWidth() << 2;
	}

    /**
     * Splits the text after each run of newlines, wraps each paragraph with BreakParagraph and
     * returns the offset where each line ends. For "ab\n\ncd" with ample width, the paragraphs are
     * [0,4) and [4,6) and the result is {4, 6}. The shared static lines vector is cleared both
     * before and after.
     */
    public static int[] buildLines(String text, int width, int size, int usecustomfont)
    {
    	int										start  = 0;
    	
    	iUseCustomFont = usecustomfont;
    	lines.clear();
    	
    	start = 0;

        int i = text.indexOf("\n", start);
        
        while (i >= 0)
        {
            while (i < text.length() && text.charAt(i) == '\n')
            {
            	i++;
            }
            
            BreakParagraph(text, start, i, width, size);
            
            start = i;
            i = text.indexOf("\n", start);
        }
        
        if (start < text.length())
	    	BreakParagraph(text, start, text.length(), width, size);
        
        int n = lines.size();
    	int[] ret = new int[n];
    	for(i=0; i < n; i++)
    	{
            ret[i] = lines.elementAt(i);
     	}
    	
    	lines.clear();
    	return ret;
    }
    
    /**
     * A line may never start at index 0. It may always start after a space or tab, and before a
     * char above 0x100 or any char that is not an ASCII letter or digit. Inside a run of letters
     * or a run of digits it may not, so "abc123" can break only at 3. After a control char below
     * 32 other than tab, a letter or digit is not breakable.
     */
    private static boolean IsBreakableChar(String str, int index)
    {
       //A breakable character is where the string changes from digits to non-digits
       //or non-digit to digits.
	   int ch	= 0;
	   int lch	= 0;
	   
	   if (index < 1)
		   return false;
	   
	   ch = str.charAt(index);

	   lch = str.charAt(index-1);
	   
	   if (lch == ' ')
		   return true;
	   if (lch == '\t')
		   return true;
	   
       if (ch > 0x100)
       {
           //This is a double-byte character
           return true;
       }

       if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
       {
           if ((lch >= 'A' && lch <= 'Z') || (lch >= 'a' && lch <= 'z'))
           {
               //previous was a text, so...
               return false;
           }
           if (lch >= '0' && lch <= '9')
           {
               //last was a digit, but we are entering text. Well, its consistent.
               return true;
           }
           if (lch < '0' && lch >= 32)
           {
               //last was a wspace. let's get consistent!
               return true;
           }
           if (lch > '9' && lch < 'A')
           {
               //last was something else than digits, whitespace, lower or upper cases. what a wallop :)
               return true;
           }
           if (lch > 'Z' && lch < 'a')
           {
               //last was something else than digits, whitespace, lower or upper cases. what a wallop :)
               return true;
           }

           //last was non-ASCII text or non-ASCII number or something... 
           return lch > 'z';
       }
       else if (ch >= '0' && ch <= '9')
       {
           if ((lch >= 'A' && lch <= 'Z') || (lch >= 'a' && lch <= 'z'))
           {
               //previous was a text, but we are entering numbers... put a break. Last words: "hey!"
               return true;
           }
           if (lch >= '0' && lch <= '9')
           {
               //previous was a number, so we continue...
               return false;
           }
           if (lch < '0' && lch >= 32)
           {
               //previous was a whitespace, not consistent...
               return true;
           }
           if (lch > '9' && lch < 'A')
           {
               //last was something else than digits, whitespace, lower or upper cases. what a wallop :)
               return true;
           }
           if (lch > 'Z' && lch < 'a')
           {
               //last was something else than digits, whitespace, lower or upper cases. what a wallop :)
               return true;
           }
           //last was non-ASCII text or non-ASCII number or something... 
           return lch > 'z';
       }
       else
       {
           return true;
       }
    }
    
    /**
     * Returns the first breakable index in [start, to), or to when there is none.
     */
    private static int BreakableString(String str, int start, int to)
    {
    	int i = start;
        while ( i < to && !IsBreakableChar(str, i) )
        {
        	i++;
        }
        return i;
    }
    
    /**
     * ASCII whitespace plus the separators 0x1c to 0x1f; it is used to skip blanks at the start of
     * a wrapped line.
     */
    private static boolean IsWhiteSpace(char ch)
    {
    	return (ch == ' ' || ch == '\t' || ch == 0x0b || ch == 0x0d || ch == '\n' || ch == '\f' || ch == 0x1c || ch == 0x1d || ch == 0x1e || ch == 0x1f);
	}

    /**
     * Appends to lines the offset where each wrapped line of [start, end) ends, which is also
     * where the next line begins. While the rest is wider than width, it extends the line across
     * break points as long as it stays narrower. When even the next word is too wide, it cuts
     * inside the word character by character.
     */
    private static void BreakParagraph(String text, int start, int end, int width, int size)
    {
        int allw = width;
        int leftpos = start;
        int len = end;
        
        int curw = substringWidth(text, start, end, size);

        while (curw > allw && leftpos < len) 	// si el puntero de caracter es menor a la longitud final y el caracter actual es mayor al ancho, entonces (segment.Length > width)
        {
            int pos = BreakableString(text, leftpos + 1, len); // obtengo el rompible de la cadena desde leftpos a len
            int linew = substringWidth(text, leftpos, pos, size);
            if (linew > allw)
            {
                if (pos <= leftpos)
                {
                    return;
                }

                for(int i = leftpos; i < pos; i++)
                {
                	if (substringWidth(text, leftpos, i, size) > allw)
                	{
                        leftpos = Math.max(i - 1, leftpos + 1);
                        break;
                    }
                	else if( i + 1 >= pos)
                	{
                        leftpos = Math.max(i, leftpos + 1);
                        break;
                    }
                }
            }
            else
            {
                int continuation;
                do
                {
                    // continuation holds the last break that still fit, and it becomes the line
                    // end.
                    continuation = pos;
                    pos = BreakableString(text, continuation + 1, len);
                }
                while (substringWidth(text, leftpos, pos, size) < allw && continuation < len);
                leftpos = continuation;
            }

            // Whitespace after the break is skipped so the next line starts on visible text, and
            // the recorded offset falls after that whitespace.
            while (leftpos < len && IsWhiteSpace(text.charAt(leftpos)))
            {
            	leftpos++;
            }

            if (leftpos > 0)
            {
            	lines.addElement(new Integer(leftpos));
            }
            
            if (leftpos < len)
            { // resto la cadena
            	curw = substringWidth(text, leftpos, len, size);
            }
        }

        // The rest fits, so the paragraph end closes the last line; a paragraph that fits at once
        // yields only len.
        if (leftpos < len)
        {
        	lines.addElement(new Integer(len));
        }
    }

    /**
     * In custom-font mode the widths are summed per char. Chars in [iCustomFontStart,
     * iCustomFontEnd] take their width from iCustomFontWidthes, and other chars from their own
     * bounds. Otherwise the tight bounds of the whole substring are measured.
     */
    private static int substringWidth(String text, int start, int end, int fontsize)
    {
    	int w = 0;
    	
    	if(1 == iUseCustomFont)
    	{
    		for(int i=start; i<end; i++)
    		{
    			char ch = text.charAt(i);
    			if(ch >= iCustomFontStart && ch <= iCustomFontEnd)
    				w += iCustomFontWidthes[ch - iCustomFontStart];
    			else
    			{
    				oFont.setTextSize(fontsize);
    				oFont.getTextBounds(text, i, i+1, txtRct);
    			    if(txtRct.width()>0)
    			    	w += txtRct.width();
    			}
    		}
    		
    		return w;
    	}
    	else
    	{
    		oFont.setTextSize(fontsize);
    		oFont.getTextBounds(text, start, end, txtRct);
    		w  = (txtRct.width()<0 ? 0 : txtRct.width());
    	
    		return w;
    	}
    }
}
