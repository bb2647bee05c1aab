import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manages all data associated with the midlet.
 *
 */
public final class RecordStorage {
  /**
   * RMS identification for game level.
   */
  public static final byte level = 2;
  /**
   * RMS identification for the server address.
   */
  public static final byte address = 4;
  /**
   * RMS identification for player's gender.
   */
  public static final byte gender = 3;
  /**
   * Database name.
   */
  private String recordStoreName;

  /**
   * Constructor.
   * @param recordStoreName database name
   */
  public RecordStorage(final String recordStoreName) {
    this.recordStoreName = recordStoreName;
  }

  /**
   * Opens the database, creating it with default records if missing.
   *
   * @return the opened store
   */
  private final RecordStore openStore() {
    RecordStore in = null;

    int i;
    // This returns null when the suite has no record stores yet.
    String[] str = RecordStore.listRecordStores();
    if (str != null) {
      for (i = 0; i < str.length; i++) {
        // An existing store is opened as it is, without adding the defaults again.
        if (str[i].equals(recordStoreName)) {
          try {
            in = RecordStore.openRecordStore(recordStoreName, false);
          } catch (RecordStoreException e) {}
          return in;
        }
      }
    }
    // RMS numbers records from 1 in add order, so a new store holds 1 = "00000", 2 = level "0", 3
    // = gender "0" and 4 = address. The constants level, gender and address depend on this order.
    try {
      in = RecordStore.openRecordStore(recordStoreName, true);
    } catch (RecordStoreException e) {}

    // adding the items to the newly created record store
    try {
      byte[] playerId = "00000".getBytes();
      byte[] levelValue = "0".getBytes();
      byte[] genderValue = "0".getBytes();
      byte[] serverAddress = "203.0.113.1".getBytes();

      in.addRecord(playerId, 0, playerId.length);
      in.addRecord(levelValue, 0, levelValue.length);
      in.addRecord(genderValue, 0, genderValue.length);
      in.addRecord(serverAddress, 0, serverAddress.length);


    } catch (Exception e) {}
    return in;
  }

  /**
   * Extracts a value (stored as String) from a given datastore.
   * @param itemId ID associated with the required entity
   * @return the corresponding entity
   */
  public final String readRecord(final int itemId) {
    // Any failure below makes readRecord return "0".
    String in = "0";
    byte[] recData = null;

    RecordStore rs = openStore();

    try {
      recData = rs.getRecord(itemId);
      in = new String(recData);
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.print(e.toString());
    }
    return in;
  }

  /**
   * Writes an entity to the RMS.
   * @param itemId the entity ID (common to all entities valid for game)
   * @param value the entity value (stored as String)
   */
  public final void writeRecord(final byte itemId, String value) {

    // turns a zero-padded "xxx.xxx.xxx.xxx" address into its plain form
    if (itemId == RecordStorage.address) {
      int i = Integer.parseInt(value.substring(0, 3));
      String plain = "" + i;
      i = Integer.parseInt(value.substring(4, 7));
      plain = plain + "." + i;
      i = Integer.parseInt(value.substring(8, 11));
      plain = plain + "." + i;
      i = Integer.parseInt(value.substring(12, 15));
      plain = plain + "." + i;
      value = plain;
    }

    byte[] items = value.getBytes();
    RecordStore rs = openStore();
    try {
      // setRecord replaces an existing record by id. If the id does not exist, it fails silently.
      rs.setRecord(itemId, items, 0, items.length);
      rs.closeRecordStore();
    } catch (Exception e) { }
  }
}
