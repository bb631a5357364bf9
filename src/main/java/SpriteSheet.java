/*
 * Loads a packed sprite description (modules, frame-module records, frames and sequences) from a
 * resource pack and draws it: a sequence step names a frame, a frame names a run of module
 * placements, and each module is drawn by clipping to its rectangle and drawing the whole sheet
 * image shifted so that module lands in place. The same tables also serve as a bitmap font, with
 * characters mapped to frame indices by charToIndex or digitToIndex. Images are built lazily, one
 * per color slot, from the pack entry after the sprite data, with palette bytes patched for each
 * slot. The static textStart/textEnd window and wrapEnabled are shared by every instance, and
 * drawWrappedText resets the window to -1 when it finishes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
   /**
    * Per-palette-index 32-bit values that createImage writes into bytes 47 to 50 of the image
    * data, next to the ResourceLoader.palette color.
    */
   public static final int[] paletteValues = new int[]{-967309282, 922575535, -767964829, 233280781, 59987515, -1427410881, 1456884138, -1511302414, 1810980069, -228270819, -1018467845, 160269215};
   
   /**
    * With more than 15 modules, measureText and drawText treat the sheet as a full font using
    * charToIndex; otherwise they use digitToIndex.
    */
   public int moduleCount;
   
   /**
    * Source corner of each module inside the sheet image, read unsigned with &0xFF.
    */
   public byte[] moduleX;
   
   public byte[] moduleY;
   
   /**
    * Module sizes, read unsigned; a zero width or height makes drawModuleImage skip the module.
    */
   public byte[] moduleWidth;
   
   public byte[] moduleHeight;
   
   public byte[] frameModuleCount;
   
   /**
    * Index of each frame's first record in frameModuleRecords, counted in 4-byte records rather
    * than bytes.
    */
   public short[] frameModuleIndex;
   
   /**
    * Four bytes per frame, copied as-is from the block that follows the frame table.
    */
   public byte[] frameRectData;
   
   /**
    * Flat 4-byte placement records; in font use, bytes 1 and 2 of record 0 also act as the letter
    * spacing and the vertical lift in drawText.
    */
   public byte[] frameModuleRecords;
   
   public byte[] sequenceLengths;
   
   /**
    * First sequenceData entry of each sequence; sequenceData holds 5-byte entries whose first byte
    * is a frame id.
    */
   public short[] sequenceStart;
   
   public byte[] sequenceData;
   
   /**
    * Number of color slots set by allocImages; 0 means a single uncolored image in slot 0.
    */
   public int imageCount = 0;
   
   /**
    * Slot drawn by drawModuleImage; drawText can change it through control code 1 and restores it
    * before returning.
    */
   public int currentImage;
   
   public Image[] images;
   
   public int imageEntry;
   
   public static int textWidth;
   
   public static int textHeight;
   
   /**
    * Extra pixels per line, added to module 0's height and lineGap for each '^' line break.
    */
   public int lineSpacing = -1;
   
   public int charSpacing = 1;
   
   /**
    * Static window [textStart, textEnd) of characters that measureText and drawText process; -1
    * means from the start or to the end.
    */
   public static int textStart = -1;
   
   public static int textEnd = -1;
   
   public int lineGap = 0;
   
   public static int wrapEnabled = 0;
   
   /**
    * Palette index per color slot, used to index both ResourceLoader.palette and paletteValues.
    */
   public int[] imageColors = new int[]{0};
   
   /**
    * Lookup used by charToIndex for character codes 191 to 252; 2 is added to each value read.
    */
   private static final byte[] charIndexMap = new byte[]{70, 48, 49, 0, 50, 51, 0, 0, 52, 53, 54, 55, 0, 57, 56, 58, 0, 0, 59, 60, 61, 62, 63, 64, 0, 0, 65, 66, 67, 68, 0, 0, 69, 100, 101, 0, 102, 103, 0, 0, 104, 105, 106, 107, 0, 109, 108, 110, 0, 0, 111, 112, 113, 114, 115, 116, 0, 0, 117, 118, 119, 120};
   public final void loadSpriteData(String res, int entryId)
   {
      // If the pack read fails, the error is printed and data stays null, so the parse below
      // throws and is reported by the second handler.
      byte[] data = null;
      int idx = 0;
      try
      {
         ResourceLoader.openPack(res);
         data = ResourceLoader.readPackEntry(entryId);
         // Stored one past entryId because createImage loads the image data from the entry that
         // follows the sprite data in the same pack.
         imageEntry = entryId+1; 
      }
      catch(Exception e)
      {
         System.out.println("\n!!ERROR!! ASprite.Load pack::"+entryId+"::"+e);
         e.printStackTrace();
      }
      
      try{
         short spriteVersion;
         int tmp;
         int len;
         
         // Multi-byte fields are little-endian, low byte first; for example, bytes 0xDF then 0x03
         // give 0x03DF = 991.
         tmp = (data[idx++] & 0xFF);
         spriteVersion = (short)(tmp + ((data[idx++] & 0xFF) << 8));

         // A mismatch only prints a message, and parsing goes on regardless.
         if(spriteVersion != 991) {
            System.out.println("ERROR: Invalid BSprite version !");
         }

         /* ** FLAGS ** ** */
         tmp = (data[idx++] & 0xFF);
         tmp += ((data[idx++] & 0xFF) << 8);
         tmp += ((data[idx++] & 0xFF) << 16);
         tmp += ((data[idx++] & 0xFF) << 24);
         if(tmp != 65795) {
            System.out.println("ERROR: Invalid BSprite flags !");
         }

         /* ** MODULES ** */
         moduleCount = (data[idx++] & 0xFF);
         moduleCount += ((data[idx++] & 0xFF) << 8);
         if(moduleCount > 0) {
            moduleX = new byte[moduleCount];
            moduleY = new byte[moduleCount];
            moduleWidth = new byte[moduleCount];
            moduleHeight = new byte[moduleCount];

            for(int m = 0; m < moduleCount; ++m) {
               moduleX[m] = data[idx++];
               moduleY[m] = data[idx++];
               moduleWidth[m] = data[idx++];
               moduleHeight[m] = data[idx++];
            }
         }

         /* ** FRAME MODULES ** */
         tmp = (data[idx++] & 0xFF);
         tmp += ((data[idx++] & 0xFF) << 8);
         if(tmp > 0) {
            // Each frame-module record is 4 bytes: module id, x offset, y offset and one byte that
            // drawFrameModule does not read.
            frameModuleRecords = new byte[tmp<<2];
            len = frameModuleRecords.length;
            System.arraycopy(data, idx, frameModuleRecords, 0, len);
            idx += len;
         }

         /* ** FRAMES ** */
         tmp = (data[idx++] & 0xFF);
         tmp += ((data[idx++] & 0xFF) << 8);
         if(tmp > 0) {
            frameModuleCount = new byte[tmp];
            frameModuleIndex = new short[tmp];

            for(int f = 0; f < tmp; ++f) {
               frameModuleCount[f] = data[idx++];
               ++idx; // skip
               frameModuleIndex[f] = (short)((data[idx++] & 0xFF) + ((data[idx++] & 0xFF) << 8));
            }

            // Four bytes per frame follow the frame table; for example, 3 frames copy 12 bytes.
            len = tmp << 2;
            frameRectData = new byte[len];
            for(int f = 0; f < len; ++f) {
               frameRectData[f] = data[idx++];
            }
         }

         /* ** SEQUENCE DATA ** */
         tmp = (data[idx++] & 0xFF);
         tmp += ((data[idx++] & 0xFF) << 8);
         if(tmp > 0) {
            sequenceData = new byte[5*tmp];
            len = sequenceData.length;
            System.arraycopy(data, idx, sequenceData, 0, len);
            idx += len;
         }

         /* ** SEQUENCES ** */
         tmp = (data[idx++] & 0xFF);
         tmp += ((data[idx++] & 0xFF) << 8);
         if(tmp > 0) {
            sequenceLengths = new byte[tmp];
            sequenceStart = new short[tmp];

            // Same 4-byte layout as frames: step count, a skipped byte, and a 16-bit start index.
            for(int seq = 0; seq < tmp; ++seq) {
               sequenceLengths[seq] = data[idx++];
               ++idx;
               sequenceStart[seq] = (short)((data[idx++] & 0xFF) + ((data[idx++] & 0xFF) << 8));
            }
         }

         // Returns before images is allocated, so a sprite without modules keeps images as null.
         if(moduleCount<=0) {
            System.out.println("WARNING: sprite with num modules = "+moduleCount);
            return;
         }

         // One slot holds the uncolored image; allocImages replaces this array when color slots
         // are used.
         images = new Image[1];

      }catch(Exception e){
         System.out.println("\n!!ERROR!! ASprite.Load::"+res+"::"+entryId+"::"+e);
         e.printStackTrace();
      }

    } 
   public final void drawSequenceFrame(Graphics g, int seqId, int seqFrame, int seqX, int seqY) 
   {
       // seqFrame is a step within the sequence, added to the sequence's first entry; e.g. start 10,
       // step 2 reads entry 12 at byte 60.
       int i = sequenceStart[seqId]+seqFrame;
       
       // The frame id is the first byte of the 5-byte entry; seqFrame is reused to hold it.
       seqFrame = sequenceData[i*5]&0xFF;
       drawFrame(g,seqFrame,seqX, seqY);
   }
   
   /**
    * Draws the frame's placements in record order, so later records paint over earlier ones.
    */
   public final void drawFrame(Graphics g, int frameId, int frameOriginX, int frameOriginY) 
   {
       int count = frameModuleCount[frameId]&0xFF;
       
       for(int m = 0; m < count; ++m) {
           drawFrameModule(g, frameId, m,frameOriginX,frameOriginY);
       }
   }

   public final void drawFrameModule(Graphics g, int ownerFrame, int moduleSlot, int anchorX, int anchorY) 
   {       
       // Record index times four gives the byte offset; for example, first record 7 and slot 1
       // give byte 32. The offsets at i+1 and i+2 are signed, so modules can sit left of or above
       // the anchor.
       int i = (frameModuleIndex[ownerFrame]+moduleSlot)<<2;
       int c = 0&0xFF;
       
       drawModuleImage(g, frameModuleRecords[i]&0xFF, anchorX+frameModuleRecords[i+1],anchorY+frameModuleRecords[i+2]);
   }

   public final void drawModuleImage(Graphics g,int moduleId, int destX, int destY) 
   {
      
      boolean do_draw = true;
      
      int w = moduleWidth[moduleId]&0xFF;
      int h = moduleHeight[moduleId]&0xFF;
      if(w<=0 || h<=0) {
        do_draw = false;
      }       

      if(do_draw) 
      {       
         int clip_x = g.getClipX();
         int clip_y = g.getClipY();
         int clip_w = g.getClipWidth();
         int clip_h = g.getClipHeight();

         int cx,cy,cx2,cy2; cx = destX; cy = destY; cx2 = destX+w; cy2 = destY+h;

         // Skips a module whose rectangle lies wholly outside the current clip.
         if(cx2 < clip_x || cy2 < clip_y || cx>=clip_x+clip_w || cy>=clip_y+clip_h)
            do_draw = false;
          if(do_draw)
          {       
            // Intersects the module rectangle with the caller's clip, so the shifted sheet never
            // paints outside either; for example, a module spanning x 5 to 25 with a clip from 10
            // to 100 clips to x 10 to 25.
            if(cx < clip_x)
               cx = clip_x;
            if(cy < clip_y)
               cy = clip_y;
            if(cx2 > clip_x+clip_w)
               cx2 = clip_x+clip_w;
            if(cy2 > clip_y+clip_h)
               cy2 = clip_y+clip_h;


            g.setClip(cx,cy,cx2-cx,cy2-cy);

            // The slot's image is built on its first draw.
            if(images[currentImage]==null) 
               createImage(currentImage);
            // The whole sheet is drawn shifted so the module's source corner lands on (destX, destY).
            g.drawImage(images[currentImage], destX-(moduleX[moduleId]&0xFF), destY-(moduleY[moduleId]&0xFF), Graphics.LEFT | Graphics.TOP);

            // Restores the caller's clip, which the module clip replaced.
            g.setClip(clip_x,clip_y,clip_w,clip_h);
         }
      }   
   }

   /**
    * Computes the size of the windowed text into textWidth and textHeight and returns the width.
    * Height starts at module 0's height and grows by one line step per '^'; each '^' ends a line,
    * keeping the widest.
    */
   public final int measureText(String measuredText) 
   {
      textWidth = 0;
      int w = 0;
       
      textHeight = moduleHeight[0]&0xFF;

      int c,m = 0;
      int begin = 0,end = 0;

      begin = textStart >= 0? textStart : 0;
      end = textEnd >= 0? textEnd : measuredText.length();

      for(int i = begin; i < end; ++i) 
      {
         c = measuredText.charAt(i);
         
         if(c == '^') {
            if(w > textWidth) {
               textWidth = w;
            }
            w = 0;

            // increment height
            textHeight += lineSpacing + (moduleHeight[0]&0xFF) + lineGap;                

            continue;

         }else if(c > 32) { // not space (ANSI)
            // Codes above 255 are replaced by 0 and then mapped like any other code.
            if(c > 255) {
               System.out.println("Unknown char: "+c);

               c = 0;
            }
            if(moduleCount > 15) {
               c = charToIndex(c);
            }else{
               c = digitToIndex(c);
            }

         }else if(c == ' ') {
            // A space advances by the width of the space frame's first module plus the spacing
            // byte, without charSpacing.
            w += (moduleWidth[frameModuleRecords[frameModuleIndex[charToIndex(c)]<< 2]&0xFF] + frameModuleRecords[1]);
            continue;

         }else if(c == 1) { // skip the image index argument
            ++i;
            continue;

         }else if(c == 2) { // some other string index mode
            ++i;
            c = measuredText.charAt(i);
         }else{
            continue;
         }

         // Indices beyond the frame table are lowered by 46; for example, alternate glyph 123 with
         // 120 frames becomes 77.
         if(c > frameModuleIndex.length) {
            c -= (59-13);
         }

         // Only the module in the frame's first record sets the glyph's width.
         m = frameModuleRecords[frameModuleIndex[c] << 2]&0xFF;

         // An out-of-range module falls back to frame 0 and module 0.
         if(m >= moduleCount) {
            System.out.println("Character module not available: c = "+c+"  m = "+m);
            m = 0;
            c = 0;
         }

         // Advance is module width minus the frame's x offset plus the spacing stored at
         // frameModuleRecords[1].
         w += ((moduleWidth[m]&0xFF) - frameModuleRecords[(frameModuleIndex[c]<<2)+1]) + frameModuleRecords[1];

         // charSpacing is added between characters only, not after the last one.
         if(i < end-1) {
            w += charSpacing;
         }
      }
      if(w > textWidth) {
         textWidth = w;
      }

      if(textWidth > 0) {
         // Takes back the trailing frameModuleRecords[1] spacing added after the last glyph.
         textWidth -= frameModuleRecords[1];
      }

      return textWidth;
   }

   public final void setLineGap(int gapPixels) 
   {
       System.out.println("AddVert("+gapPixels+")");
       lineGap = gapPixels;
   }

   public final void drawText(Graphics g,String text, int x, int y, int alignment) 
   {
      int cx = x;
      int cy = y-frameModuleRecords[2]; // add start y to elevate letters accordingly

      // Text is measured only for right, center or bottom alignment, using the same static window
      // so the measured slice matches the drawn one.
      if((alignment&(Graphics.RIGHT|Graphics.HCENTER|Graphics.VCENTER|Graphics.BOTTOM))!=0) {
         // compute text size
         measureText(text);

         if((alignment&Graphics.RIGHT)!=0) {
            cx -= textWidth;
         }else if((alignment&Graphics.HCENTER)!=0) {
            // Half the width is rounded up; for example, a width of 21 shifts the text 11 pixels
            // left.
            cx -= ((textWidth+1)>>1);
         }

         if((alignment&Graphics.BOTTOM)!=0) {
            cy -= textHeight;
         }else if((alignment&Graphics.VCENTER)!=0) {
            cy -= (textHeight>>1);
         }
      }

      int c,m = 0;
      int begin = 0,end = 0;

      int prevImage = currentImage;

      begin = (textStart >= 0? textStart : 0);
      end = (textEnd >= 0? textEnd : text.length());

      int lineStartX = cx;

      for(int i = begin; i < end; ++i) 
      {
         c = text.charAt(i);

         // Only the full font handles '^', spaces and control codes; the digit font sends every
         // character through digitToIndex.
         if(moduleCount > 15) 
         {
            if(c == '^') {
               cx = lineStartX;
               cy += lineSpacing + (moduleHeight[0]&0xFF) + lineGap;                
               continue;

            }else if(c > 32) { // not space (ANSI)
               if(c > 255) {
                  System.out.println("Unknown char: "+c);
                  c = 0;
               }
               c = charToIndex(c);
            }else if(c == ' ') {
               cx += moduleWidth[frameModuleRecords[frameModuleIndex[charToIndex(c)]<<2]&0xFF] + frameModuleRecords[1];
               continue;
            }else if(c==1) { 

                // The next character is a color-slot index that stays in effect for the rest of
                // this call.
                ++i; 
                c = text.charAt(i); 
                this.currentImage = c; 
                continue; 

            }else if(c == 2) { // some other string index mode
               ++i;
               c = text.charAt(i);
            }else{
               continue;
            }

         }else{
            c = digitToIndex(c);
         }

         if(c > frameModuleIndex.length) {
            c -= (59-13);
         }

         m = frameModuleRecords[frameModuleIndex[c] << 2]&0xFF;

         if(m >= moduleCount) {
            System.out.println("Character module not available: c = "+c+"  m = "+m);
            m = 0;
            c = 0;
         }

         // Each glyph is a whole frame; its advance matches measureText but always adds
         // charSpacing.
         drawFrame(g, c, cx,cy);

         cx += ((moduleWidth[m]&0xFF) - frameModuleRecords[(frameModuleIndex[c]<<2)+1]) + frameModuleRecords[1] + charSpacing;
      }


      // Restores the slot that any code-1 switches changed.
      currentImage = prevImage;

   }

   public final void setWrapEnabled(int wrapFlag) 
   {
       System.out.println("Recurring: "+wrapFlag);
       wrapEnabled = wrapFlag;
   }

   public final void drawWrappedText(Graphics g,String wrappedText, int x, int y, int alignment) 
   {
      int begin = 0, end = 0;

      // array that will hold text parsing information
      int[] textArray = new int[100];
      // count ends as the number of lines: one entry per '^' plus the text length added after the
      // loop.
      int count = 0;
      int text_len = wrappedText.length();
      char c;

      // parse for the carets
      for(int i=0; i<text_len; i++)
      {
         c = wrappedText.charAt(i);

         if(c == '^')
            textArray[count++] = i;
      }

      // manually add the last element
      textArray[count++] = text_len;
      
      // One line step; for 3 lines and a vgap of 12, BOTTOM lifts the block 24 pixels and VCENTER
      // lifts it 12.
      int vgap = (lineSpacing + (moduleHeight[0]&0xFF) + lineGap);
      // Do the vertical alignment on the whole text here
      if((alignment&Graphics.BOTTOM)!=0)
      {
          y -= vgap*(count-1);
      }
      else if((alignment&Graphics.VCENTER)!=0)
      {
          y -= (vgap*(count-1))>>1;
      }
      
      for(int i=0; i<count; i++) 
      {
         // Line i runs from just after the previous '^' up to the next one, so the caret itself is
         // never drawn; drawText reads the slice through textStart and textEnd.
         begin = (i>0? textArray[i-1]+1 : 0);
         end   = textArray[i];

         int splitIndex = -1;

         // With wrapping on, a line is cut after its first space: "HI THERE" draws "HI " and then
         // "THERE", 10 pixels to the right and two line steps lower.
         if(wrapEnabled > 0) 
         {
            for(int j=0; j<end-begin; j++)
            {
               String tmp = wrappedText.substring(begin, end);

               if(tmp.charAt(j) == ' ') 
               {
                  splitIndex = end;
                  end = begin+j+1; 
                  break;
               }
            }
         }

         textStart = begin;
         textEnd = end;
         
         drawText(g, wrappedText, x, y+i*vgap, alignment);

         if(splitIndex != -1) 
         {
            begin = end;
            end = splitIndex;

            textStart = begin;
            textEnd = end;

            drawText(g, wrappedText, x+10, y+(i+2)*vgap, alignment);
         }
      }

      // Resets the window so later drawText and measureText calls use the whole string.
      textStart = -1;
      textEnd = -1;

   }

   /**
    * Maps a character code to a font frame: 'A' to 'Z' give 0 to 25, '0' to '9' give 26 to 35 ('0'
    * is 48 - 22 = 26), 'a' to 'z' give 76 to 101, and punctuation and Latin-1 symbols get fixed
    * slots.
    */
   public final int charToIndex(int charCode) 
   {
      int c = charCode;
         
      if(c >= 48 && c <= 57) {
         c -= 22;
      }else if(c >= 97 && c <= 122) {
         c -= 21;
      }else if(c >= 65 && c <= 90) {
         c -= 65;
         
      }else if(c >= 191 && c <= 252) {
         // Codes 191 to 252 go through charIndexMap, which has an entry for each of them.
         c = charIndexMap[c-191] + 2;

      }else if(c == '!') {
         c = 36;
      }else if(c == '?') {
         c = 37;
      }else if(c == ':') {
         c = 38;
      }else if(c == '-') {
         c = 39;
      }else if(c == '+') {
         c = 40;
      }else if(c == '*') {
         c = 41;
      }else if(c == '.') {
         c = 42;
      }else if(c == ' ') {
         c = 43;
      }else if(c == '#') {
         c = 44;
      }else if(c == ',') {
         c = 45;
      }else if(c == '\'') {
         c = 46;
      }else if(c == '%') {
         c = 47;
      }else if(c == '/') {
         c = 48;
      }else if(c == '\"') {
         c = 49;
         
      }else if(c == '=') {
         c = 75;
      }else if(c == '@') {
         c = 75;
      }else if(c == '$') {
         c = 76; // dollar
         
      }else if(c == 161) {
         c = 73;

      }else if(c == 176 || c == 186) {
         c = 74;

      }else if(c == 165) {
         // ResourceLoader.altGlyphs chooses between two frame ranges for these symbols; for
         // example, code 165 gives 123 when it is set and 77 when it is not.
         c = ResourceLoader.altGlyphs ? 123:77;
      }else if(c == 162) {
         c = ResourceLoader.altGlyphs ? 124:78;
      }else if(c == 163) {
         c = ResourceLoader.altGlyphs ? 125:79;

      }else if(c == 164) {
         c = ResourceLoader.altGlyphs ? 126:80;
      }else if(c == 167) {
         c = ResourceLoader.altGlyphs ? 127:81;
      }else if(c == 188) {
         c = ResourceLoader.altGlyphs ? 128:82;

      }else if(c == 189) {
         c = ResourceLoader.altGlyphs ? 129:83;
      }else if(c == 190) {
         c = ResourceLoader.altGlyphs ? 130:84;
      }else if(c == 170) {
         c = ResourceLoader.altGlyphs ? 131:85;

      }else if(c == 178) {
         c = ResourceLoader.altGlyphs ? 132:86;
      }else if(c == 179) {
         c = 133;
      }else if(c == 181) {  // micro
         c = 134;
         
      }else if(c == 171) { // «
         c = 135;
      }else if(c == 172) {  // ¬
         c = 136;
      }else if(c == 182) {  // ¶
         c = 137;
         
      }else if(c == 183) {
         c = 138;
      }else if(c == 184) {
         c = 139;
      }else if(c == 187) {  // »
         c = 140;

      }else if(c == 166) {  // ¦
         c = 141;
      }else if(c == 168) {
         c = 142;

      }else{
         // Any other code draws the same frame as '?'.
         c = 37;
      }
         
      return c;
   }

   /**
    * Digit-font mapping: '1' to '9' give 0 to 8 (for example, '5' gives 53 - 49 = 4), '0' gives 9,
    * ':' gives 10 and '+' gives 11.
    */
   public final int digitToIndex(int digitChar) 
   {
      int c = digitChar;

      if(c == ':') {
         c = 10;
      }else if(c == '+') {
         c = 11;
      }else if(c == '0') {
         c = 9;
      }else{
         c -= 49;
      }

      return c;
   }

   public final void createImage(int imageSlot) 
   {
      // An imageSlot equal to imageCount passes this check and then indexes past the end of the array.
      if(imageSlot > imageCount)
         return;
      
      int start = 0, end = 0;
      // A slot of zero or more builds only that slot; a negative slot builds every slot from the
      // first empty one.
      if(imageSlot >= 0) 
      {
         if(images[imageSlot]!=null) 
            return;
      }else{
         end = imageCount;

         // start from the first image not yet created
         for(start = 0; start < imageCount && images[start] != null; ++start) 
         {
            if(start == imageCount-1) 
               return;                
         }
      }

      Image img = null;
      byte[] data = null;

      try 
      {
         // open sprite pack file
         ResourceLoader.openPack(ResourceLoader.packFileName);
         data = ResourceLoader.readPackEntry(imageEntry);


         // palettized image
         if(imageCount == 0) 
            images[0] = Image.createImage(data, 0, data.length);

         else if(imageSlot >= 0) 
         {
            // Before decoding, the slot's palette color is written as RGB bytes 41 to 43 and its
            // paletteValues entry as big-endian bytes 47 to 50.
            int color = ResourceLoader.palette[imageColors[imageSlot]];
            int diff = paletteValues[imageColors[imageSlot]];


            data[41] = (byte)((color & 0xFF0000) >> 16);
            data[42] = (byte)((color & 0xFF00) >> 8);
            data[43] = (byte)((color & 0xFF));
            data[47] = (byte)((diff & 0xFF000000) >> 24);
            data[48] = (byte)((diff & 0xFF0000) >> 16);
            data[49] = (byte)((diff & 0xFF00) >> 8);
            data[50] = (byte)((diff & 0xFF));

            images[imageSlot] = Image.createImage(data, 0, data.length);

         }else{
            // Every slot from start to imageCount is rebuilt, including filled slots after start;
            // each pass overwrites the same bytes in the one buffer.
            for(int i = start; i < end; ++i) 
            {
               int color = ResourceLoader.palette[imageColors[i]];
               int diff = paletteValues[imageColors[i]];

               data[41] = (byte)((color & 0xFF0000) >> 16);
               data[42] = (byte)((color & 0xFF00) >> 8);
               data[43] = (byte)((color & 0xFF));
               data[47] = (byte)((diff & 0xFF000000) >> 24);
               data[48] = (byte)((diff & 0xFF0000) >> 16);
               data[49] = (byte)((diff & 0xFF00) >> 8);
               data[50] = (byte)((diff & 0xFF));

               images[i] = Image.createImage(data, 0, data.length);

            }
         }

      } catch (Exception e) {
         // On failure the slot stays null, so a later drawModuleImage call tries to build it
         // again.
         System.out.println("Create image failed");
         e.printStackTrace();
      } 

   }

   /**
    * Replaces the image array with slotCount empty slots and resets imageColors to all zeros, so
    * every slot starts at palette index 0 and is rebuilt lazily.
    */
   public final void allocImages(int slotCount) 
   {
      // destroy image array if not already null
      if(null != images) 
      {
         // dump all of them to make it easier for the gc
            if(imageCount > 0) 
            {
            for(int i = 0; i < imageCount; ++i) 
            {
               images[i] = null;
            }
         }

         images  = null;
      }

      // yield before reallocating
      Thread.yield();

      imageCount = slotCount;
      images = new Image[imageCount];

      imageColors = new int[slotCount];

   }

   public final void releaseImage(int releaseSlot) 
   {
      // setting null will let garbage collector do the job
      if(images[releaseSlot] != null) 
      {
         images[releaseSlot] = null;
      }            
   }

   /**
    * Changing a slot's palette index drops its image so that the next draw rebuilds it in the new
    * color; setting the same index keeps the image.
    */
   public final void setImageColor(int colorSlot, int paletteIndex) 
   {         
      if(paletteIndex != imageColors[colorSlot] && images[colorSlot] != null) 
      {
         releaseImage(colorSlot);
      }
         
      imageColors[colorSlot] = paletteIndex;               
   }

   /**
    * Selects the first slot with this palette index; if none matches, currentImage stays as it
    * was.
    */
   public final void selectColor(int wantedColor) 
   {
      for(int i = 0; i < imageCount; ++i) 
      {
         if(imageColors[i] == wantedColor) 
         {
            currentImage = i;
            return;
         }
      }

      System.out.println("ERROR: color don't exist for this sprite");

   }

   /**
    * Clears every image but keeps imageCount and imageColors, so each slot is rebuilt on its next
    * draw.
    */
   public final void releaseAll() 
   {
      for(int i = 0; i < images.length; ++i) 
      {
         images[i] = null;
      }
   }
}
