import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader extends Canvas implements Runnable, PlayerListener {
   public static final int[] palette = {
      16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567,
      10132122, 8124919
   };
   public static final int[] altColors = {
      16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894, 14480125, 
      15462138, 14810804, 15070207, 16446969
   };
   public static final int[] bonusLevels = new int[]{9, 6, 4, 7, 2, 8, 5};
   public static int[] valueTable;
   private static byte[][] packCache = new byte[11][];
   public static boolean optionFlag;
   public static boolean battleMode;
   public static boolean cheatUnlocked;
   public static boolean autoReveal = true;
   public static boolean completed;
   public static boolean altMenuOpen;
   public static boolean holdPending;

   public int mode;
   public byte difficulty;
   public byte curHold;
   public int auxCounter;
   public static int flagBits = 0;
   public static int pointerY = 0;
   public static int heldKeys = 0;
   public int menuPos = 0;
   private int holdCounter;

   public static int level;
   public static int difficulty2;
   public static boolean[] flags = new boolean[9];
   public static boolean paused;
   public static boolean hasSavedGame;
   public static boolean soundEnabled = true;
   public static boolean bonusUnlocked;
   public static boolean firstFrame;
   public boolean active = true;
   public boolean firstColOk = true;
   public static int currentTrack;
   public static int score;
   public static long elapsedMillis;
   public byte digitBuffer2 = 0;
   private static Player musicPlayer = null;

   public int boardState;
   public int correctMarks;
   public int attempts;
   public int[] counters = {0, 0, 0, 0};
   public int[] cellRow = new int[9];
   public int[] cellCol = new int[9];
   public int[] bestTimes = new int[9];
   public int[] bestScores = new int[9];
   public int[] cellY2 = new int[9];
   public int[] cellFlags = new int[9];
   public int[] accuracy = new int[9];
   public int[] cellAnswers = new int[9];
   public int achievementMask;
   public byte langMode = -1;

   // Sections: 0 option flags, 1 per-entry statistics, 2 board of the current slot, 3 all of them
   public final void readSection(byte[] data, int section) {
      // The record is 991 bytes: 0-8 options, 9-300 statistics, 301-645 the slot for levels below
      // 5, and 646-990 the slot for levels from 5 on. A slot is 1 flag byte, 4 header bytes, 300
      // grid bytes and 10 ints: 1+4+300+40 = 345.
      switch (section) {
         case 0:
            soundEnabled = this.readFlag(data, 0);
            this.active = this.readFlag(data, 1);
            this.firstColOk = this.readFlag(data, 2);
            paused = this.readFlag(data, 3);
            cheatUnlocked = this.readFlag(data, 4);
            autoReveal = this.readFlag(data, 5);
            this.difficulty = data[6];
            this.mode = data[7];
            this.langMode = data[8];
            return;
         case 1: {
            // 9 entries of 8 ints take 288 bytes, from 9 to 296. The mask then fills 297-300, just
            // before the first slot.
            int offset = 9;

            for(int i = 0; i < 9; ++i) {
               this.bestScores[i] = this.readInt(data, offset);
               offset += 4;
               this.cellRow[i] = this.readInt(data, offset);
               offset += 4;
               this.cellCol[i] = this.readInt(data, offset);
               offset += 4;
               this.bestTimes[i] = this.readInt(data, offset);
               offset += 4;
               this.cellY2[i] = this.readInt(data, offset);
               offset += 4;
               this.cellFlags[i] = this.readInt(data, offset);
               offset += 4;
               this.accuracy[i] = this.readInt(data, offset);
               offset += 4;
               this.cellAnswers[i] = this.readInt(data, offset);
               offset += 4;
            }

            //read remaining bytes as 4-byte achievements mask
            this.achievementMask |= this.readInt(data, offset);
            return;
         }
         case 2: {
            // the slot for levels from 5 on starts at 646, the others at 301
            int offset = level >= 5 ? 646 : 301;
            offset++;
            level = data[offset]; // current level
            battleMode = level == 5;
            offset++;
            difficulty2 = data[offset]; // difficulty of the level (easy, etc.)
            offset++;
            Board.width = data[offset]; // x cells on board
            offset++;
            Board.height = data[offset]; // y cells on board
            offset++;
            Board.reset();
            short[] cellValues = new short[100];
            byte[] states = new byte[100];

            // the stored grid is always 10x10, three bytes per cell
            for(int x = 0; x < 10; ++x) {
               for(int y = 0; y < 10; ++y) {
                  if (x < Board.width && y < Board.height) {
                     // Cells are packed row by row at the board's width, not in the fixed 10x10
                     // order of the stored grid.
                     int index = y * Board.width + x;
                     // Both bytes are sign-extended before the add, so a low byte of 0x80 or more
                     // lowers the sum by 256.
                     cellValues[index] = (short)((data[offset] << 8) + data[offset + 1]);
                     offset += 2;
                     Board.presets[index] = (byte)(data[offset] & 15);
                     // The low nibble is the preset. Bits 4-6 move down to bits 0-2 and bit 7
                     // stays. For 0xA3 this gives preset 3, state 0x82 and kind 2.
                     states[index] = (byte)((data[offset] & 127) >> 4 | data[offset] & 128); // statuses
                     offset++;
                  } else {
                     offset += 3;
                  }
               }
            }

            Board.loadPresets(Board.presets);

            for(int x = 0; x < Board.width; ++x) {
               for(int y = 0; y < Board.height; ++y) {
                  int index = y * Board.width + x;
                  int kind = states[index] & 15;
                  // Battle mode restores only kind-2 cells, with 0. Otherwise kind 1 gets 1, kind
                  // 2 is skipped and every other kind gets 2.
                  if (battleMode) {
                     if (kind == 2) {
                        this.applyCell(x, y, cellValues[index], 0);
                     }
                  } else if (kind == 1) {
                     this.applyCell(x, y, cellValues[index], 1);
                  } else if (kind != 2) {
                     this.applyCell(x, y, cellValues[index], 2);
                  }
               }
            }

            // Statuses are copied only after every applyCell call, so the stored bytes end up in
            // cellStates whatever that pass left there.
            for(int x = 0; x < Board.width; ++x) {
               for(int y = 0; y < Board.height; ++y) {
                  int index = y * Board.width + x;
                  Board.cellStates[index] = states[index];
               }
            }

            // The time is stored in whole seconds.
            elapsedMillis = this.readInt(data, offset) * 1000;
            offset += 4;
            score = this.readInt(data, offset);
            offset += 4;
            this.attempts = this.readInt(data, offset);
            offset += 4;

            for(int i = 0; i < 4; ++i) {
               this.counters[i] = this.readInt(data, offset);
               offset += 4;
            }

            this.correctMarks = this.readInt(data, offset);
            offset += 4;
            Board.savedValue = this.readInt(data, offset);
            offset += 4;
            this.boardState = this.readInt(data, offset);
            // The slot flag is the slot's first byte and is read last. The offset here uses the
            // level just read, not the one that chose the slot.
            Board.slotFlag = data[level >= 5 ? 646 : 301];
            return;
         }
         case 3:
            // The order is statistics, then options, then the board. The board slot depends on
            // level as it stands before this call.
            this.readSection(data, 1);
            this.readSection(data, 0);
            this.readSection(data, 2);
            break;
         default:
            break;
      }
   }

   public final void saveGame(int saveType) {
      RecordStore store = null;
      RecordEnumeration rse = null;
      byte[] freshRecord = new byte[991];
      // Slot saves are skipped for levels 3 and 4, and once the game is completed.
      if (saveType == 2 && (level >= 3 && level <= 4 || completed)) {
         return;
      }

      try {
         store = RecordStore.openRecordStore("kakuro", true);
         rse = store.enumerateRecords(null, null, false);
         if (rse.hasNextElement()) {
            int recordId = rse.nextRecordId();
            byte[] record = store.getRecord(recordId);
            // Sections are written into the stored bytes, so sections not rewritten keep their
            // saved values. A slot save also refreshes the statistics.
            this.writeSection(record, saveType);
            if (saveType == 2) {
               this.writeSection(record, 1);
            }
            store.setRecord(recordId, record, 0, 991);
         } else {
            // A first record always carries the options as well as the requested section.
            // Everything else stays zero.
            this.writeSection(freshRecord, 0);
            this.writeSection(freshRecord, saveType);
            store.addRecord(freshRecord, 0, 991);
         }
      } catch (Exception e) {
         System.out.println("" + e + ": save game failed");
      } finally {
         try {
            store.closeRecordStore();
            rse.destroy();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public final void loadProgress() {
      RecordStore store = null;
      RecordEnumeration rse = null;

      try {
         store = RecordStore.openRecordStore("kakuro", true);
         rse = store.enumerateRecords(null, null, false);
         if (rse.hasNextElement()) {
            byte[] record = store.getRecord(rse.nextRecordId());
            // A nonzero flag byte marks a slot as holding a game.
            if (record[301] != 0) {
               hasSavedGame = true;
            }
            if (record[646] != 0) {
               bonusUnlocked = true;
            }
         }
      } catch (Exception e) {
         System.out.println("" + e + ": load game data failed");
      } finally {
         try {
            store.closeRecordStore();
            rse.destroy();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   public final void loadGame(int saveType) {
      RecordStore store = null;
      RecordEnumeration rse = null;

      try {
         store = RecordStore.openRecordStore("kakuro", true);
         rse = store.enumerateRecords(null, null, false);
         if (rse.hasNextElement()) {
            int recordId = rse.nextRecordId();
            byte[] record = store.getRecord(recordId);
            // Only a full 991-byte record is read. Any other record is overwritten with section 3,
            // built from the fields in memory.
            if(record.length == 991) {
               this.readSection(record, saveType);
            } else {
               // a record of another size is replaced by a freshly written one
               byte[] freshRecord = new byte[991];
               this.writeSection(freshRecord, 3);
               store.setRecord(recordId, freshRecord, 0, 991);
            }

         }
      } catch (Exception e) {
         System.out.println("" + e + ": load game data failed");
      } finally {
         try {
            store.closeRecordStore();
            rse.destroy();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   public final void loadSounds() {
      try {
         openPack("/sound.dat");

         // Eleven entries fill packCache, so track numbers run from 0 to 10.
         for(int i = 0; i < 11; ++i) {
            packCache[i] = readPackEntry(i);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void startMusic(int track) {
      this.playTrack(track);
      if (2 == track) {
         // 400 is Player.STARTED. firstFrame is set when no player is left started, for example
         // when playTrack returned early.
         if (null == musicPlayer || musicPlayer.getState() != 400) {
            firstFrame = true;
         }
      }
   }

   public final void playTrack(int track) {
      if (!altMenuOpen) {
         return;
      }

      // A track that is already playing is not restarted. A failed start leaves currentTrack at
      // -1, so the next call tries again.
      if (null != musicPlayer && track == currentTrack) {
         return;
      }

      try {
         stopTrack();
         ByteArrayInputStream stream;
         musicPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(packCache[track]), "audio/midi");
         stream.close();
         if (musicPlayer != null) {
            musicPlayer.addPlayerListener(this);
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();
            currentTrack = track;
         }
      } catch (Exception e) {
         e.printStackTrace();
         currentTrack = -1;
      }

   }

   public final void stopTrack() {
      if (currentTrack >= 0 && musicPlayer != null) {
         try {
            // The listener is removed first so that stop() and close() cannot send "stopped" back
            // into playerUpdate and re-enter this method.
            musicPlayer.removePlayerListener(this);

            try {
               if (musicPlayer.getState() == 400) {
                  musicPlayer.stop();
                  // 300 is Player.PREFETCHED. Yielding gives the player a turn to finish stopping
                  // before deallocate.
                  if (musicPlayer.getState() != 300) {
                     Thread.yield();
                  }

                  musicPlayer.deallocate();
               }

               musicPlayer.close();
               musicPlayer = null;
            } catch (MediaException me) {
                me.printStackTrace();
            }

            // This is reached even when a MediaException was caught, so the track still counts as
            // stopped.
            currentTrack = -1;
         } catch (Exception e) {
            e.printStackTrace();
         }

      } else {
         currentTrack = -1;
      }
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      try {
         if (event.equals("endOfMedia") || event.equals("error")) {
            this.stopTrack();
         } else if (event.equals("stopped")) {
            this.stopTrack();
         }

         if (event.equals("started")) {
            ;
         }
      } catch (Exception e) {
         e.printStackTrace();
         currentTrack = -1;
      }
   }

   public final void keyPressed(int keyCode) {
      flagBits = this.mapKeyCode(keyCode);
      heldKeys = flagBits;
      // menuPos counts down the ticks a pressed key stays held. flagBits lasts only one tick,
      // because updateKeys clears it.
      menuPos = 8;
   }

   public final void keyRepeated(int keyCode) {
      heldKeys = this.mapKeyCode(keyCode);
      menuPos = 8;
   }

   public final void keyReleased(int keyCode) {
      pointerY = this.mapKeyCode(keyCode);
   }

   private final void updateHold() {
      if (holdPending) {
         heldKeys = 0;
         flagBits = heldKeys;
         // Keys are cleared on two calls in a row. The first call raises holdCounter to 1, and the
         // second resets it and ends the hold.
         if (holdCounter < 1) {
            ++holdCounter;
            return;
         }

         holdCounter = 0;
         holdPending = false;
      }

   }

   private final void updateKeys() {
      flagBits = 0;
      if (menuPos > 0) {
         --menuPos;
         // A hold ends after 8 ticks, or when the released mask equals the held one.
         if (menuPos == 0 || pointerY == heldKeys) {
            heldKeys = 0;
            menuPos = 0;
         }
      }

      pointerY = 0;
      // held masks of key codes -4 and -1 are released at once
      if ((heldKeys & 0x80000) != 0) {
         this.keyReleased(-4);
      }

      if ((heldKeys & 0x100000) != 0) {
         this.keyReleased(-1);
      }

   }

   private final int mapKeyCode(int keyCode) {
      switch(keyCode) {
         // Codes 48-57, 42 and 35 are Canvas KEY_NUM0-9, KEY_STAR and KEY_POUND. Digits 1-9 map to
         // bits 7-15 so that countBits can read them with a shift.
         case -62:
            return 8;
         case -61:
            return 4;
         case -60:
            return 2;
         case -59:
            return 1;
         case -26:
            return 16;
         case -4:
            return 524288;
         case -1:
            return 1048576;
         case 35:
            return 262144;
         case 42:
            return 131072;
         case 48:
            return 65536;
         case 49:
            return 128;
         case 50:
            return 256;
         case 51:
            return 512;
         case 52:
            return 1024;
         case 53:
            return 2048;
         case 54:
            return 4096;
         case 55:
            return 8192;
         case 56:
            return 16384;
         case 57:
            return 32768;
         default:
            return 0;
      }
   }

   // position of the highest digit key bit pressed (1 for key '1' ... 9 for key '9', 0 for none)
   public final byte countBits() {
      byte bitCount = 0;
      // 0xff80 keeps bits 7-15, which are keys 1-9. Key 0 (bit 16) falls outside. Key '3' gives
      // 512/128 = 4, which is counted as 3.
      int digitBits = (flagBits & '\uff80') / 128;

      while(digitBits != 0) {
         ++bitCount;
         digitBits >>= 1;
      }

      return bitCount;
   }
}
