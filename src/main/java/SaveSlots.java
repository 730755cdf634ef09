/*
 * Saves and restores game state in MIDP record stores, where the record ID in each store is the
 * save slot number (1 to 3). saveRecord serializes through buildRecordBytes and then
 * writeRecordStore, while loadRecord fetches bytes with readRecordStore and parses them with
 * readRecord into roleSlots or GameState. Each record type is read back in exactly the order it
 * was written. A record of one byte or less counts as empty. slotLabels must be allocated by
 * refreshSlotLabels before clearSlot runs or a level record is saved, since both write labels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class SaveSlots {
   /**
    * Slot numbers are 1-based; arrays below are indexed by slot - 1.
    */
   public static byte currentSlot = 1;
   public static PlayerUnit[] roleSlots = new PlayerUnit[3];
   /**
    * Filled only by loading the public record.
    */
   public static int publicValue = 0;
   public static String[] slotLabels = null;

   /**
    * Overwrites the role and level records with a single zero byte, which hasRecord and loadRecord
    * treat as empty. The index must be 1 to 3. A missing store makes openRecordStore throw, which
    * the catch absorbs.
    */
   public static final void clearSlot(int index) {
      RecordStore store = null;
      try {
         slotLabels[index - 1] = "Kho lưu trữ này không được sử dụng!";
         roleSlots[index - 1] = null;
         if ((store = RecordStore.openRecordStore("RMS_Role_XK", false)) != null) {
            byte[] emptyRecord = new byte[]{0};
            store.setRecord(index, emptyRecord, 0, 1);
         }

         store.closeRecordStore();
         if ((store = RecordStore.openRecordStore("RMS_Level_XK", false)) != null) {
            byte[] emptyRecord = new byte[]{0};
            store.setRecord(index, emptyRecord, 0, 1);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         close(store);
      }
   }

   // Closes a store left open when writing to it failed.
   private static void close(RecordStore store) {
      try {
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Field order here must match readRecord exactly. The entries loop writes no count, so the
    * reader relies on its own entries array length.
    */
   private static byte[] buildRecordBytes(String recordName, int slot, ByteArrayOutputStream bytes, DataOutputStream out) throws Exception {
      byte[] result;
      if (recordName.equals("RMS_Role_XK")) {
         out.writeInt(GameState.player.exp);
         out.writeInt(GameState.player.expToNext);
         out.writeByte(GameState.player.colorType);
         out.writeBoolean(GameState.player.flagL);
         out.writeBoolean(GameState.player.flagM);
         out.writeInt(GameState.player.playTime);
         out.writeInt(GameState.player.primaryData.length);

         int i;
         for(i = 0; i < GameState.player.primaryData.length; ++i) {
            out.writeShort(GameState.player.primaryData[i]);
         }

         out.writeInt(GameState.player.secondaryData.length);

         for(i = 0; i < GameState.player.secondaryData.length; ++i) {
            out.writeShort(GameState.player.secondaryData[i]);
         }

         out.writeInt(GameState.player.stats.length);

         for(i = 0; i < GameState.player.stats.length; ++i) {
            out.writeShort(GameState.player.stats[i]);
         }

         Enumeration petKeys = GameState.player.pets.keys();
         // Pet data is written as the stored pet count, then the map size and one block per pet:
         // its key as an int, followed by two arrays.
         out.writeInt(GameState.player.petCount);

         out.writeInt(GameState.player.pets.size());

         while (petKeys.hasMoreElements()) {
            String key = (String)petKeys.nextElement();
            Soldier pet = (Soldier)GameState.player.pets.get(key);
            out.writeInt(Integer.parseInt(key));
            MathUtil.writeArray(pet.primaryData, out);
            MathUtil.writeArray(pet.secondaryData, out);
         }

         // An absent mount is stored as 0, which the reader then looks up as a pet key.
         if (GameState.player.mount != null) {
            out.writeInt(GameState.player.mount.level);
         } else {
            out.writeInt(0);
         }

         for(i = 0; i < GameState.player.entries.length; ++i) {
            MathUtil.writeEntry(GameState.player.entries[i], out);
         }

         result = bytes.toByteArray();
      } else if (recordName.equals("RMS_Level_XK")) {
         out.writeByte(GameState.levelIndex);
         out.writeInt(100);

         for(int i = 0; i < 100; ++i) {
            out.writeShort(GameState.levelData[i]);
         }

         // Saving the level record also registers the live player as this slot's role and rebuilds
         // its label, so that record is best saved after the role record.
         roleSlots[slot - 1] = GameState.player;
         refreshSlotLabel((byte)slot);
         result = bytes.toByteArray();
      } else {
         result = null;
         if (recordName.equals("RMS_Public_XK")) {
            out.writeBoolean(GameState.publicFlag);
            out.writeInt(GameState.player.energy);
            result = bytes.toByteArray();
         } else if (recordName.equals("RMS_Config_XK")) {
            // The config record is empty (length 0), so hasRecord never reports it as present.
            result = bytes.toByteArray();
         }
      }

      return result;
   }

   /**
    * Always returns true; malformed data surfaces as an exception for the caller to catch.
    */
   private static boolean readRecord(String recordName, int slot, DataInputStream stream) throws Exception {
      if (recordName.equals("RMS_Role_XK")) {
         int index = slot - 1;
         roleSlots[index] = new PlayerUnit();
         roleSlots[index].exp = stream.readInt();
         roleSlots[index].expToNext = stream.readInt();
         roleSlots[index].colorType = stream.readByte();
         roleSlots[index].flagL = stream.readBoolean();
         roleSlots[index].flagM = stream.readBoolean();
         roleSlots[index].playTime = stream.readInt();
         int count = stream.readInt();
         // An array is created from the stored count only when the new unit has none; otherwise
         // the existing array is filled in place.
         if (roleSlots[index].primaryData == null) {
            roleSlots[index].setValues(new short[count]);
         }

         int i;
         for(i = 0; i < count; ++i) {
            roleSlots[index].primaryData[i] = stream.readShort();
         }

         count = stream.readInt();
         roleSlots[index].setStats(new short[count]);

         for(i = 0; i < count; ++i) {
            roleSlots[index].secondaryData[i] = stream.readShort();
         }

         count = stream.readInt();
         roleSlots[index].stats = new short[count];

         for(i = 0; i < count; ++i) {
            roleSlots[index].stats[i] = stream.readShort();
         }

         roleSlots[index].petCount = stream.readInt();
         int petTotal = stream.readInt();

         for(i = 0; i < petTotal; ++i) {
            int petLevel = stream.readInt();
            Soldier pet;
            (pet = new Soldier()).level = petLevel;
            pet.setValues(MathUtil.readArray(stream));
            pet.setStats(MathUtil.readArray(stream));
            // The stored key doubles as the pet's level and, in decimal text, as its map key.
            roleSlots[index].pets.put(petLevel + "", pet);
         }

         // The mount is looked up among the pets by its stored level key
         i = stream.readInt();
         roleSlots[index].mount = (Soldier)roleSlots[index].pets.get(String.valueOf(i));

         for(i = 0; i < roleSlots[index].entries.length; ++i) {
            roleSlots[index].entries[i] = MathUtil.readEntry(stream);
         }
      } else if (recordName.equals("RMS_Level_XK")) {
         GameState.levelIndex = stream.readByte();
         // levelData must hold at least the stored count of entries.
         int count = stream.readInt();

         for(int i = 0; i < count; ++i) {
            GameState.levelData[i] = stream.readShort();
         }
      } else if (recordName.equals("RMS_Public_XK")) {
         GameState.publicFlag = stream.readBoolean();
         publicValue = stream.readInt();
      } else if (recordName.equals("RMS_Config_XK")) {
         // The config record carries no data
      }

      return true;
   }

   /**
    * Any failure, including an unrecognized record name, is printed and reported as false.
    */
   public static final boolean saveRecord(String recordName, int slot) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         byte[] data = buildRecordBytes(recordName, slot, bytes, out);
         boolean written = writeRecordStore(recordName, slot, data);
         bytes.close();
         return written;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   public static final boolean hasRecord(String recordName, int slot) {
      byte[] data = readRecordStore(recordName, slot);
      // The length check separates real data from one-byte placeholders; a cleared record [0]
      // gives false.
      return data != null && data.length > 1;
   }

   public static final boolean loadRecord(String recordName, int slot) {
      try {
         byte[] data = readRecordStore(recordName, slot);
         if (data != null && data.length > 1) {
            DataInputStream stream;
            readRecord(recordName, slot, stream = new DataInputStream(new ByteArrayInputStream(data)));
            stream.close();
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Opening with create set to true makes the store if it is absent.
    */
   private static boolean writeRecordStore(String recordName, int slot, byte[] data) {
      RecordStore store = null;
      try {
         if ((store = RecordStore.openRecordStore(recordName, true)) == null) {
            return false;
         }

         // Pad the store with placeholder records until the slot exists
         while (store.getNumRecords() < slot) {
            byte[] placeholder = new byte[]{0};
            store.addRecord(placeholder, 0, 1);
         }

         store.setRecord(slot, data, 0, data.length);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         close(store);
         return false;
      }
   }

   private static byte[] readRecordStore(String recordName, int slot) {
      byte[] record;
      try {
         RecordStore store;
         // Creates the store when absent, so a first read yields an empty store and null rather
         // than an exception.
         if ((store = RecordStore.openRecordStore(recordName, true)) == null) {
            return null;
         }

         // Too few records means the slot was never written.
         if (store.getNumRecords() < slot) {
            store.closeRecordStore();
            return null;
         }

         record = store.getRecord(slot);

         store.closeRecordStore();
         return record;
      } catch (Exception e) {
         e.printStackTrace();
         record = null;
      }

      return record;
   }

   /**
    * Reloads all three role records from storage. A slot whose load fails keeps whatever roleSlots
    * already held. The public record is reloaded on each pass as well.
    */
   public static final void refreshSlotLabels() {
      if (slotLabels == null) {
         slotLabels = new String[3];
      }

      for(int i = 0; i < 3; ++i) {
         loadRecord("RMS_Role_XK", 1 + i);
         loadRecord("RMS_Public_XK", 1);
         if (roleSlots[i] == null) {
            slotLabels[i] = "Lưu trữ không sử dụng!";
         } else {
            // playTime is split by MathUtil.timePart into three parts with selectors 2, 1 and 0.
            slotLabels[i] = "记录：&时间:" + MathUtil.timePart((byte)2, roleSlots[i].playTime) + "Giờ" + MathUtil.timePart((byte)1, roleSlots[i].playTime) + "Minute" + MathUtil.timePart((byte)0, roleSlots[i].playTime) + "Thứ hai";
         }
      }

   }

   /**
    * Rebuilds one label from the in-memory role only, with no store access; slotLabels must
    * already exist.
    */
   public static final void refreshSlotLabel(byte slot) {
      int index = slot - 1;
      if (roleSlots[index] == null) {
         slotLabels[index] = "Lưu trữ không sử dụng!";
      } else {
         slotLabels[slot - 1] = "记录：&时间:" + MathUtil.timePart((byte)2, roleSlots[index].playTime) + "Giờ" + MathUtil.timePart((byte)1, roleSlots[index].playTime) + "Minute" + MathUtil.timePart((byte)0, roleSlots[index].playTime) + "Thứ hai";
      }
   }
}
