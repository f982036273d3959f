/*
 * Runs a game on Siemens phones: it loads localized strings from a bundled table, keeps settings
 * and an elapsed-time record in RMS, reads numbered entries from a packed resource archive, and
 * maps every LCDUI command to a screen change. On first start, startApp runs loadSettings
 * (strings, archive, index table 255, the cfg flags), creates the GameScreen canvas, runs
 * validateCanvas (which includes the trial-time check), builds the commands and lists, shows the
 * title screen and opens the connections. commandAction lets dispatchCommand handle name and
 * dismiss commands first, then picks one branch by command identity or command type plus
 * currentScreen, and most branches end in showScreen. The static fields form resource-loading
 * state shared by every caller of loadResource, openResource and readResourceBytes. Character data
 * goes out as an SMS payload built by buildSmsPayload, and an incoming payload in the same layout
 * is held by receiveData until the player accepts or skips it.
 */
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance is the command listener for every form, list and text box it builds, and is set as
 * the listener of both connections in openConnections.
 */
public class MainMidlet extends MIDlet implements ConnectionListener, CommandListener
{
    public static final int STATE_IDLE = 0;
    /**
     * Assigned once by the constructor through setKey.
     */
    public String key = null;
    public String version;
    /**
     * The constructor overwrites this value before startApp appends aboutText to the about form,
     * so only the constructor's text is ever displayed.
     */
    public String aboutText = "\n(c) 2003\nNorthwind Games\n\nwww.northwind-games.example\n\nVersion: ";
    private final String[] tags = { "RSF6", "RSHS7", "RSAD8" };
    public byte[] buffer = new byte[10];
    public Display display;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean autoSave = true;
    /**
     * Set by every saveRecord call; when true, validateCanvas shows string 26 instead of
     * continuing.
     */
    boolean saveFailed = false;
    /**
     * Used lazily by scramble: on first use it is turned into xorBytes and then set to null, so
     * the byte conversion happens only once.
     */
    private String xorKey = "Afgh6Sg";
    public Command dismissCommand;
    /**
     * Holds string values only: "cfg" for the option flags and "_" plus a number for byte blobs
     * stored through putSettingBytes.
     */
    Hashtable settings = new Hashtable( );
    Alert alert;
    /**
     * Sparse table indexed by string id. An empty array tells getString that nothing has been
     * loaded yet. loadStrings grows it to the highest id named in the chosen locale block.
     */
    public String[] strings = new String[ 0 ];
    /**
     * Consecutive 4-byte entries, each a big-endian 16-bit key followed by a 16-bit value.
     * loadSettings loads it from archive entry 255, and lookupValue searches it.
     */
    byte[] indexTable;
    byte[] xorBytes;
    /**
     * Has the same value as the literal store name checkTrialPeriod passes to openStream and
     * saveRecord.
     */
    static final String TIME_STORE = "TS";
    /**
     * loadResource records the owner and path here. resourceBytes holds the whole archive when
     * resourcesCached is set. A non-null recordStore together with recordIndex makes lookups read
     * RMS records instead.
     */
    static Object resourceOwner;
    static String resourcePath;
    /**
     * Size of the entry most recently found by openResource; readResourceBytes reads exactly this
     * many bytes right after calling it.
     */
    static int resourceLength;
    /**
     * Type byte of the most recent successful lookup, taken from the archive directory or from
     * recordIndex.
     */
    static int currentType;
    static byte[] resourceBytes;
    /**
     * Triples of bytes: resource id, type, and the RMS record id that holds that resource.
     */
    static byte[] recordIndex;
    static RecordStore recordStore;
    static boolean resourcesCached;
    /**
     * Seeded from the clock in the static block and advanced on every nextRandom call.
     */
    static long randomSeed;
    public String nickname;
    public  int limit = 5;
    public int counter;
    public long timestamp;
    public String[] items;
    public int[] itemIds;
    public int mode;
    public int count;
    int depth;
    public boolean running = true;
    public Command confirmCommand;
    public Command nameSaveCommand;
    public Command cancelNameCommand;
    private TextBox nameBox;
    /**
     * Written by dispatchCommand: 1 after a valid confirm, 2 after a valid name save, 3 after
     * cancel.
     */
    private int nameAction;
    int startMode = 1;
    /**
     * Ids passed to showScreen and stored in currentScreen; the branches in commandAction compare
     * against them.
     */
    static final int SCREEN_MAIN = 10;
    static final int SCREEN_MODE_LIST = 11;
    static final int SCREEN_ARENA_LIST = 12;
    static final int SCREEN_ROUND = 13;
    static final int SCREEN_CHARACTER = 14;
    static final int SCREEN_OPTIONS = 15;
    static final int SCREEN_ABOUT = 16;
    static final int SCREEN_HELP = 17;
    static final int SCREEN_NAME_INPUT = 18;
    static final int SCREEN_STAT_EDITOR = 19;
    static final int SCREEN_TITLE = 20;
    static final int SCREEN_SPARE_21 = 21;
    static final int SCREEN_CHOICE = 22;
    static final int SCREEN_FILE_PICK = 23;
    static final int SCREEN_PICTURE_LOAD = 24;
    static final int SCREEN_NOTICE = 25;
    static final int SCREEN_SPARE_27 = 27;
    static final int SCREEN_INFO = 28;
    static final int FLAG_ONE = 1;
    static final int MAX_ROWS = 5;
    static final int DEFAULT_ROWS = 5;
    public Command[] mainMenuCommands;
    public Command[] altCommands;
    public Command[] extraCommands;
    public Command[] pauseMenuCommands;
    public Command[] characterMenuCommands;
    public Command continueCommand;
    public Command singleCommand;
    public Command tournamentCommand;
    public Command characterCommand;
    public Command restartCommand;
    public Command optionsCommand;
    public Command exitCommand;
    public Command backCommand;
    public Command endCommand;
    public Command aboutCommand;
    public Command helpCommand;
    public Command nameCommand;
    public Command editCommand;
    public Command smsCommand;
    public Command photoCommand;
    public Command cancelCommand;
    public Command backListCommand;
    public Command nameOkCommand;
    public Command recordBackCommand;
    public Command discardCommand;
    public Command saveCharacterCommand;
    public Command continueSavedCommand;
    public Command clearCommand;
    public Command discardPictureCommand;
    public Command usePictureCommand;
    public Command skipReceivedCommand;
    public Command acceptCommand;
    public Command sendCommand;
    public Command infoCommand;
    public Command moreInfoCommand;
    public Command backFormCommand;
    public Command[] currentCommands;
    public boolean commandsCleared = true;
    Form aboutForm;
    Form helpForm;
    Form noticeForm;
    Form unusedForm;
    Form receivedForm;
    Form infoForm = null;
    List optionsList;
    List modeList;
    List arenaList;
    List choiceList;
    List fileList;
    GameScreen gameScreen;
    /**
     * Id of the screen last passed to showScreen. showScreen uses it to skip repeat requests.
     * commandAction uses it to decide what a SCREEN-type command from a list means.
     */
    int currentScreen;
    /**
     * Appended to each SMS connection address as the final field, both for sending and for the
     * listening connection.
     */
    long appId = 75069922L;
    private Connection smsConnection = null;
    private Connection internalConnection;
    String pictureName;
    boolean ready;
    boolean dirty;
    public TextBox textEntry;
    public TextBox nameInput;
    public TextBox smsBox;
    public Image thumbnail;
    public Image previewImage;
    public Image[] images;
    public int progress = 0;
    /**
     * Forces showScreen to rebuild a screen even when its id equals currentScreen. The normal path
     * through showScreen clears it again.
     */
    boolean needsRefresh = false;
    /**
     * Set to 1 or 2 when the info form opens. On the next commandAction call the incoming command
     * is replaced by photoCommand (1) or smsCommand (2), so leaving the info form returns to the
     * picture picker or the SMS box.
     */
    int pendingAction = 0;
    boolean hasMatch = false;
    /**
     * Position among the last recordCount squad names that matched the received sender name, or
     * -1.
     */
    int matchIndex = -1;
    /**
     * Non-null while a received payload waits for accept or skip. receiveData ignores further data
     * until it is cleared.
     */
    byte[] receivedData = null;
    String receivedName;
    /**
     * Cleared by hasFiles when listing the picture folder throws, which makes the file-pick screen
     * fall back to the character screen.
     */
    boolean filesAvailable = true;
    Image scratch;
    Image pictureImage;
    /**
     * Always photoSize times scaleFactor once loadPicture has run. The defaults give 12 * 3 = 36.
     */
    int imageSize = 36;
    int photoSize = 12;
    int scaleFactor = 3;
    /**
     * Set to true while loadPicture runs and set back to false on its normal and exception paths.
     */
    boolean resizing = false;
    /**
     * Number of trailing zero bytes appended to every SMS payload; the static block sets it to 6.
     */
    public static int paddingLength;

    /**
     * Declared final and returns true, so the isValid branch in validateCanvas cannot produce a
     * message.
     */
    public final boolean isValid( )
    {
        return true;
    }

    /**
     * dispatchCommand passes on every command it does not handle itself, and commandAction still
     * evaluates its own branches afterwards.
     */
    public void handleCommand( Command command, Displayable displayable )
    {
    }

    public String getError( )
    {
        return null;
    }

    /**
     * Expects an int count of locale entries, each a UTF key and an int absolute offset, followed
     * by locale blocks. A block holds an int string count, an int highest id, then (int id, UTF
     * text) pairs. Any exception is swallowed and leaves whatever strings were already stored.
     */
    public void loadStrings( DataInputStream inputStream )
    {
        try
        {
            String locale;
            if ( ( locale = System.getProperty( "microedition.locale" ) ) == null )
            {
                // With an empty locale string no non-empty key matches, so the scan below stops at
                // the last entry.
                locale = "";
            }
            final int entryCount = inputStream.readInt( );
            int index = 0;
            int offset = 4;
            String key;
            int size;
            // Walk the locale table until an entry matches the device locale
            do
            {
                // offset counts bytes consumed: 4 for the entry count, then for each entry 2 for
                // the UTF length prefix, the key's chars (one byte each when the key is ASCII) and
                // 4 for the size. For keys "en" then "de" it reaches 4 + 8 + 8 = 20.
                key = inputStream.readUTF( );
                size = inputStream.readInt( );
                offset += 4 + key.length( ) + 2;
            }
            while ( ++index < entryCount && !locale.startsWith( key ) );
            // size is measured from the start of the stream. Skipping size minus offset lands
            // exactly on the chosen block, whatever entries follow the match.
            inputStream.skip( size - offset );
            final int stringCount = inputStream.readInt( );
            final int maxIndex = inputStream.readInt( );
            // The table only grows, and earlier entries are copied across, so a second load merges
            // into it instead of replacing it.
            if ( maxIndex > strings.length - 1 )
            {
                final String[] old = strings;
                strings = new String[ maxIndex + 1 ];
                System.arraycopy( old, 0, strings, 0, old.length );
            }
            // Ids may be sparse; slots not named in the block stay null and getString returns null
            // for them.
            for ( int n = 0; n < stringCount; n++ )
            {
                final int idx = inputStream.readInt( );
                strings[ idx ] = inputStream.readUTF( );
            }
            return;
        }
        catch ( Exception ignored )
        {
            return;
        }
    }

    /**
     * Loads the table on first use. An id past the table's end throws
     * ArrayIndexOutOfBoundsException; an id the locale block never set returns null.
     */
    public String getString( int index )
    {
        if ( strings.length == 0 )
        {
            loadStrings( new DataInputStream( getClass( ).getResourceAsStream( "/sr.ini" ) ) );
        }
        return strings[ index ];
    }

    public void loadTable( int tableId )
    {
        // Stores null when the entry is missing, in which case lookupValue throws when it reads
        // the length.
        indexTable = readResourceBytes( tableId );
    }

    /**
     * Scans the 4-byte entries in order and returns the value of the first matching key, or -1 if
     * none match. For example, bytes 00 05 01 2C map key 5 to 0x012C = 300.
     */
    public int lookupValue( int key )
    {
        for ( int j = 0; j < indexTable.length; j += 4 )
        {
            if ( key == ( ( indexTable[ j ] & 0xFF ) << 8 ) + ( indexTable[ j + 1 ] & 0xFF ) )
            {
                return ( ( indexTable[ j + 2 ] & 0xFF ) << 8 ) + ( indexTable[ j + 3 ] & 0xFF );
            }
        }
        return -1;
    }

    public void initialize( )
    {
        // Reloads the string table even if getString already loaded it; loadStrings merges, so ids
        // already present keep any text not overwritten.
        loadStrings( new DataInputStream( getClass( ).getResourceAsStream( "/sr.ini" ) ) );
        if ( items == null )
        {
            reset( );
        }
        // Points the shared resource state at the bundled archive; because the static block sets
        // resourcesCached, the whole archive is read into memory here.
        loadResource( this, "/res.raw" );
    }

    /**
     * A null value removes the key, so putSetting(key, null, ...) is the delete operation.
     * Flushing only happens when flush is true.
     */
    public void putSetting( String key, String value, boolean flush )
    {
        if ( value == null )
        {
            settings.remove( key );
        }
        else
        {
            settings.put( key, value );
        }
        if ( flush )
        {
            flushSettings( );
        }
    }

    public String getSetting( String key )
    {
        return ( String ) settings.get( key );
    }

    public void putSettingBytes( int id, byte[] data, boolean flag )
    {
        // Stores the bytes as a String and getSettingBytes turns it back with getBytes; both
        // conversions use the platform default encoding.
        putSetting( "_" + id, new String( data ), flag );
    }

    public byte[] getSettingBytes( int id )
    {
        final String value = ( String ) settings.get( "_" + id );
        if ( value != null )
        {
            return value.getBytes( );
        }
        return null;
    }

    /**
     * Returns the descrambled last record of the named store as a stream. It returns null when the
     * store does not exist, has no records, or any RMS call fails.
     */
    public DataInputStream openStream( String name )
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore( name, false );
            if ( store.getNumRecords( ) > 0 )
            {
                // getNextRecordID minus one is the id of the most recently added record, which is
                // the single record saveRecord keeps in the store.
                final byte[] bytes = store.getRecord( store.getNextRecordID( ) - 1 );
                store.closeRecordStore( );
                // scramble is its own inverse, so the same call that encoded the bytes in
                // saveRecord decodes them here.
                scramble( bytes );
                return new DataInputStream( new ByteArrayInputStream( bytes ) );
            }
            store.closeRecordStore( );
        }
        catch ( Exception exception )
        {
        }
        return null;
    }

    /**
     * Scrambles the caller's array in place before writing, so data no longer holds the plain
     * bytes afterwards. The first save adds a record and later saves overwrite that same last
     * record.
     */
    public void saveRecord( String name, byte[] data )
    {
        RecordStore store = null;
        try
        {
            scramble( data );
            store = RecordStore.openRecordStore( name, true );
            if ( store.getNumRecords( ) == 0 )
            {
                store.addRecord( data, 0, data.length );
            }
            else
            {
                store.setRecord( store.getNextRecordID( ) - 1, data, 0, data.length );
            }
            store.closeRecordStore( );
            saveFailed = false;
        }
        catch ( Exception exception )
        {
            // Any failure, including a failed close, leaves saveFailed true until the next
            // successful save.
            saveFailed = true;
            try
            {
                if ( store != null )
                {
                    store.closeRecordStore( );
                }
            }
            catch ( RecordStoreException recordStoreException )
            {
            }
        }
    }

    // Symmetric XOR obfuscation of stored records
    private final void scramble( byte[] data )
    {
        if ( xorKey != null )
        {
            // Key bytes come from the platform default encoding of the key string.
            xorBytes = xorKey.getBytes( );
            xorKey = null;
        }
        // Each byte is XORed with the key byte at i modulo the key length and with the low 8 bits
        // of i. With a 7-byte key, position 9 uses key byte 2 XOR 9, and positions 256 apart share
        // the same position mask.
        for ( int i = 0; i < data.length; i++ )
        {
            final int n = i;
            data[ n ] ^= (byte)( xorBytes[ i % xorBytes.length ] ^ i );
        }
    }

    public final void setKey( String key )
    {
        this.key = key;
    }

    /**
     * String 98 holds the allowed number of days; if that string is absent there is no limit. Each
     * call adds the time since the last call to a stored total, writes the current time and the
     * new total back, and then judges the result.
     */
    public boolean checkTrialPeriod( )
    {
        final String value = getString( 98 );
        if ( value == null )
        {
            return true;
        }
        final int days = Integer.parseInt( value );
        final long now = System.currentTimeMillis( );
        long lastStart = now;
        long storedTotal = 0L;
        // The record holds two longs, the time of the last check and the total accumulated so far;
        // a missing store leaves lastStart at now and the total at zero.
        final DataInputStream stream = openStream( "TS" );
        try
        {
            if ( stream != null )
            {
                lastStart = stream.readLong( );
                storedTotal = stream.readLong( );
            }
        }
        catch ( Exception exception )
        {
            lastStart = now;
        }
        // Negative gaps (clock moved back) add nothing. Example: with 7 days allowed, a stored
        // total of 3 days and a last check 2 days ago, the total becomes 5 days and the check
        // passes.
        final long total = storedTotal + Math.max( 0L, now - lastStart );
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream( );
        try
        {
            final DataOutputStream dataOut = new DataOutputStream( byteOut );
            dataOut.writeLong( now );
            dataOut.writeLong( total );
        }
        catch ( Exception exception )
        {
        }
        // The record is written before the verdict, so a failing check still updates the stored
        // time and total.
        saveRecord( "TS", byteOut.toByteArray( ) );
        // lastStart later than now means the clock was set back since the last check, which fails
        // the check even when the total is small. 86400000 is the number of milliseconds in a day.
        if ( lastStart <= now && total <= 86400000L * days )
        {
            return true;
        }
        return false;
    }

    /**
     * Runs the checks in order and keeps the first message: canvas readiness, isValid, the trial
     * period, then saveFailed. The trial check only runs, and only writes its record, when the
     * earlier checks pass. startApp calls this on every resume too, so elapsed time is added each
     * time.
     */
    public boolean validateCanvas( Canvas canvas )
    {
        display = Display.getDisplay( this );
        String message = null;
        if ( !isCanvasReady( canvas ) )
        {
            message = getString( 15 ) + " " + getString( 17 );
        }
        else if ( !isValid( ) )
        {
            if ( ( message = getError( ) ) == null )
            {
                message = getString( 16 ) + " " + getString( 17 );
            }
        }
        else if ( !checkTrialPeriod( ) )
        {
            message = getString( 99 );
        }
        else if ( saveFailed )
        {
            message = getString( 26 );
        }
        // Type 3 is Command.CANCEL. dispatchCommand answers this command by calling destroyApp and
        // notifyDestroyed.
        dismissCommand = new Command( getString( 9 ), 3, 10 );
        if ( message != null )
        {
            // When a Form is already current no new form is shown, but false is still returned.
            if ( !( display.getCurrent( ) instanceof Form ) )
            {
                final Form form = new Form( getString( 14 ) );
                form.append( message );
                form.setCommandListener( this );
                form.addCommand( dismissCommand );
                display.setCurrent( form );
            }
            return false;
        }
        return true;
    }

    /**
     * Reads an int length followed by that many bytes. Any Throwable, including a missing resource
     * or a failed allocation, yields null.
     */
    public static byte[] readResource( Object owner, String name )
    {
        try
        {
            final DataInputStream stream = new DataInputStream( owner.getClass( ).getResourceAsStream( name ) );
            final int size = stream.readInt( );
            // The collector is run before allocating what may be a large array.
            System.gc( );
            final byte[] data = new byte[ size ];
            stream.readFully( data );
            stream.close( );
            return data;
        }
        catch ( Throwable exception )
        {
            return null;
        }
    }

    /**
     * Copies at most data.length bytes of the declared length into the caller's array; errors are
     * ignored and leave the array as far as it was filled.
     */
    public static void readResourceInto( Object owner, String name, byte[] data )
    {
        final DataInputStream stream = new DataInputStream( owner.getClass( ).getResourceAsStream( name ) );
        try
        {
            stream.read( data, 0, Math.min( stream.readInt( ), data.length ) );
            stream.close( );
        }
        catch ( Exception ex )
        {
        }
    }

    public int getCurrentType( )
    {
        return currentType;
    }

    /**
     * Any earlier cache or record store is dropped first, so only one archive is active at a time.
     */
    public static void loadResource( Object owner, String name )
    {
        clearResources( );
        resourceOwner = owner;
        resourcePath = name;
        if ( resourcesCached )
        {
            resourceBytes = readResource( owner, name );
        }
    }

    /**
     * Drops the cached archive and the record index and closes any open record store, ignoring
     * close errors.
     */
    public static void clearResources( )
    {
        resourceBytes = null;
        recordIndex = null;
        if ( recordStore != null )
        {
            try
            {
                recordStore.closeRecordStore( );
            }
            catch ( Exception exception )
            {
            }
        }
        System.gc( );
    }

    /**
     * Returns a stream positioned at the start of entry id, or null if it is missing. A match in
     * the record-store index returns the whole record instead. The archive starts with a 4-byte
     * length (already consumed when the bytes are cached), then a count byte, then 10-byte
     * directory entries, then data whose offsets count from the end of the directory.
     */
    public static InputStream openResource( int id )
    {
        try
        {
            DataInputStream stream;
            if ( resourceBytes != null )
            {
                stream = new DataInputStream( new ByteArrayInputStream( resourceBytes ) );
            }
            else
            {
                if ( recordStore != null )
                {
                    int count;
                    // Walks recordIndex in steps of 3, comparing only the id byte of each triple.
                    for ( count = 0; ( recordIndex[ count ] & 0xFF ) != id && count < recordIndex.length; count += 3 )
                    {
                    }
                    if ( count >= recordIndex.length )
                    {
                        return null;
                    }
                    currentType = ( recordIndex[ count + 1 ] & 0xFF );
                    return new DataInputStream( new ByteArrayInputStream( recordStore.getRecord( recordIndex[ count + 2 ] & 0xFF ) ) );
                }
                stream = new DataInputStream( resourceOwner.getClass( ).getResourceAsStream( resourcePath ) );
                // Skips the archive's 4-byte length prefix, which readResource consumed in the
                // cached case, so both paths reach the count byte.
                stream.skip( 4L );
            }
            // Directory entries: id, type, offset, size (10 bytes each)
            final int count = stream.read( ) & 0xFF;
            int index = 0;
            int typeId;
            int typeCode;
            int offset;
            int size;
            // Each entry is an id byte, a type byte, a 4-byte offset and a 4-byte size, all
            // big-endian. The loop stops at the first id match or after the last entry.
            do
            {
                typeId = ( stream.readByte( ) & 0xFF );
                typeCode = ( stream.readByte( ) & 0xFF );
                offset = stream.readInt( );
                size = stream.readInt( );
            }
            while ( ++index < count && id != typeId );
            if ( id != typeId )
            {
                return null;
            }
            // index entries have been read, so count minus index entries remain. Example: count 3,
            // match on the first entry (index 1), offset 50 gives a skip of 2 * 10 + 50 = 70,
            // landing 50 bytes into the data area.
            stream.skip( ( count - index ) * 10 + offset );
            resourceLength = size;
            currentType = typeCode;
            return stream;
        }
        catch ( Exception exception )
        {
            return null;
        }
    }

    /**
     * Tries the record-store index first, then the cached archive, then reads from the stream.
     * Every failure, including openResource returning null, ends in the catch and returns null.
     */
    public static byte[] readResourceBytes( int id )
    {
        try
        {
            if ( recordStore != null )
            {
                int count;
                for ( count = 0; ( recordIndex[ count ] & 0xFF ) != id && count < recordIndex.length; count += 3 )
                {
                }
                if ( count >= recordIndex.length )
                {
                    return null;
                }
                currentType = ( recordIndex[ count + 1 ] & 0xFF );
                return recordStore.getRecord( recordIndex[ count + 2 ] & 0xFF );
            }
            if ( resourceBytes != null )
            {
                final int count = resourceBytes[ 0 ] & 0xFF;
                int index = 0;
                // pos starts at 1, just past the count byte, because cached bytes no longer carry
                // the 4-byte length prefix.
                int pos = 1;
                int typeId;
                int typeCode;
                int offset;
                int size;
                do
                {
                    typeId = ( resourceBytes[ pos ] & 0xFF );
                    typeCode = ( resourceBytes[ pos + 1 ] & 0xFF );
                    offset = ( resourceBytes[ pos + 2 ] & 0xFF ) << 24 | ( resourceBytes[ pos + 3 ] & 0xFF ) << 16 | ( resourceBytes[ pos + 4 ] & 0xFF ) << 8 | ( resourceBytes[ pos + 5 ] & 0xFF );
                    size = ( resourceBytes[ pos + 6 ] & 0xFF ) << 24 | ( resourceBytes[ pos + 7 ] & 0xFF ) << 16 | ( resourceBytes[ pos + 8 ] & 0xFF ) << 8 | ( resourceBytes[ pos + 9 ] & 0xFF );
                    ++index;
                    pos += 10;
                }
                while ( index < count && id != typeId );
                if ( id != typeId )
                {
                    return null;
                }
                currentType = typeCode;
                final byte[] data = new byte[ size ];
                // After the loop pos is 1 + index * 10, so the source position works out to 1 +
                // count * 10 + offset. With count 4 and offset 100 the copy starts at byte 141.
                System.arraycopy( resourceBytes, pos + ( ( count - index ) * 10 + offset ), data, 0, size );
                return data;
            }
            final DataInputStream stream = ( DataInputStream ) openResource( id );
            // Relies on openResource having just set resourceLength to the matched entry's size.
            final byte[] data = new byte[ resourceLength ];
            stream.readFully( data );
            stream.close( );
            return data;
        }
        catch ( Exception exception )
        {
            return null;
        }
    }

    /**
     * Advances the seed with a multiply-add step, then takes bits 16 to 31 as a value v from 0 to
     * 65535 and returns v * bound / 65536. For example, v = 32768 with bound 4 gives 2, so results
     * run from 0 to bound - 1 for a positive bound.
     */
    public static int nextRandom( int bound )
    {
        randomSeed = randomSeed * 1091289595L + 2542161L & 0xFFFFFFFF;
        return( int )( ( randomSeed >> 16 & 0xFFFFL ) * bound / 65536L );
    }

    /**
     * Reads up to a carriage return (13) or end of stream. Line feeds (10) are dropped, so a CR LF
     * pair ends the line and the LF is skipped by the next call.
     */
    public static String readLine( InputStreamReader streamReader ) throws IOException
    {
        final StringBuffer buffer = new StringBuffer( );
        for ( int read = streamReader.read( ); read != -1 && read != 13; read = streamReader.read( ) )
        {
            if ( read != 10 )
            {
                if ( read == 0 || read == 1 )
                {
                    // A char of 0 or 1 acts as a prefix that forms a 9-bit code with the following
                    // char. For example, 1 followed by 0x41 gives 0x141.
                    read = ( read & 0x1 ) << 8 | streamReader.read( );
                }
                buffer.append( ( char ) read );
            }
        }
        return buffer.toString( );
    }

    /**
     * Handles the name text box commands and the dismiss command before commandAction's own
     * branches run, and passes every other command to handleCommand.
     */
    public void dispatchCommand( Command command, Displayable displayable )
    {
        if ( command == confirmCommand || command == nameSaveCommand )
        {
            // The name is cut to 12 chars first, and only the cut name is checked against the
            // 3-char minimum.
            nickname = truncateName( nameBox.getString( ) );
            if ( nickname.length( ) < 3 )
            {
                // A name that is too short shows string 23 and leaves nameAction unchanged.
                display.setCurrent( new Alert( "Info", getString( 23 ), null, null ) );
            }
            else if ( command == nameSaveCommand )
            {
                nameAction = 2;
            }
            else
            {
                nameAction = 1;
            }
        }
        else
        {
            if ( command == cancelNameCommand )
            {
                nameAction = 3;
            }
            else if ( command == dismissCommand )
            {
                try
                {
                    // destroyApp saves the cfg flags before the MIDlet reports itself destroyed;
                    // exceptions from either call are ignored.
                    destroyApp( true );
                    notifyDestroyed( );
                }
                catch ( Exception ex )
                {
                }
            }
            else
            {
                handleCommand( command, displayable );
            }
        }
    }

    /**
     * Keeps at most the first 12 chars, matching the 12-char limit of the name text box.
     */
    public String truncateName( String name )
    {
        if ( name.length( ) > 12 )
        {
            name = name.substring( 0, 12 );
        }
        return name;
    }

    /**
     * initialize must run first because it points the resource state at the archive that
     * loadTable(255) reads.
     */
    public void loadSettings( )
    {
        initialize( );
        loadTable( 255 );
        String cfg = getSetting( "cfg" );
        if ( cfg == null )
        {
            cfg = "111";
        }
        // Each of the three chars turns one option on when it is '1' (49); any other char turns it
        // off. A missing setting defaults to all three on.
        setOptions( cfg.charAt( 0 ) == 49, cfg.charAt( 1 ) == 49, cfg.charAt( 2 ) == 49 );
    }

    /**
     * Writes the three flags as a "1"/"0" string in the order loadSettings reads them back, asking
     * for an immediate flush.
     */
    @Override
    public void destroyApp( boolean unconditional )
    {
        putSetting( "cfg", ( soundEnabled ? "1" : "0" ) + ( vibrationEnabled ? "1" : "0" ) + ( autoSave ? "1" : "0" ), true );
    }

    public void setOptions( boolean sound, boolean vibration, boolean auto )
    {
        soundEnabled = sound;
        vibrationEnabled = vibration;
        autoSave = auto;
    }

    /**
     * Replaces the default about text and sets the key before any lifecycle method runs.
     */
    public MainMidlet( )
    {
        aboutText = "\n(c) 2003\nNorthwind Games &\nPartner Phones\n\ndeveloped by\nNorthwind Games\n\nwww.northwind-games.example";
        setKey( "047979E2" );
    }

    /**
     * A second call, when resuming, only repeats validateCanvas. The first call builds everything
     * and stops early, before any command exists, when validation fails.
     */
    public void startApp( )
    {
        if ( gameScreen != null )
        {
            validateCanvas( gameScreen );
            return;
        }
        loadSettings( );
        createCanvas( );
        if ( !validateCanvas( gameScreen ) )
        {
            return;
        }
        // All later labels come from the string table, which loadSettings has already loaded.
        gameScreen.loadFonts( );
        // Command types used below are the standard MIDP constants: 1 SCREEN, 2 BACK, 4 OK.
        // commandAction tells several commands apart by these types.
        continueCommand = new Command( getString( 201 ), 1, 0 );
        singleCommand = new Command( getString( 202 ), 1, 0 );
        tournamentCommand = new Command( getString( 203 ), 1, 0 );
        characterCommand = new Command( getString( 204 ), 1, 0 );
        restartCommand = new Command( getString( 205 ), 1, 0 );
        optionsCommand = new Command( getString( 206 ), 1, 0 );
        exitCommand = new Command( getString( 207 ), 2, 0 );
        backCommand = new Command( getString( 215 ), 2, 0 );
        endCommand = new Command( getString( 216 ), 2, 0 );
        aboutCommand = new Command( getString( 217 ), 1, 0 );
        helpCommand = new Command( getString( 218 ), 1, 0 );
        nameCommand = new Command( getString( 240 ), 1, 0 );
        editCommand = new Command( getString( 241 ), 1, 0 );
        smsCommand = new Command( getString( 242 ), 1, 0 );
        photoCommand = new Command( getString( 243 ), 1, 0 );
        cancelCommand = new Command( getString( 215 ), 1, 0 );
        backListCommand = new Command( getString( 222 ), 2, 0 );
        nameOkCommand = new Command( getString( 220 ), 1, 0 );
        recordBackCommand = new Command( getString( 222 ), 2, 0 );
        discardCommand = new Command( getString( 215 ), 2, 0 );
        saveCharacterCommand = new Command( getString( 226 ), 1, 0 );
        continueSavedCommand = new Command( getString( 281 ), 1, 0 );
        clearCommand = new Command( getString( 282 ), 2, 0 );
        discardPictureCommand = new Command( getString( 215 ), 2, 0 );
        usePictureCommand = new Command( getString( 226 ), 4, 0 );
        skipReceivedCommand = new Command( getString( 459 ), 2, 0 );
        acceptCommand = new Command( getString( 220 ), 4, 0 );
        sendCommand = new Command( getString( 220 ), 4, 0 );
        infoCommand = new Command( getString( 400 ), 1, 0 );
        moreInfoCommand = new Command( getString( 400 ), 1, 0 );
        backFormCommand = new Command( getString( 12 ), 2, 0 );
        // Type 3 is List.IMPLICIT. Selecting an item delivers List.SELECT_COMMAND, whose type is
        // SCREEN (1), and commandAction matches that type together with currentScreen.
        modeList = new List( getString( 208 ), 3 );
        for ( int i = 0; i < 5; ++i )
        {
            // The five mode names are strings 209 to 213, so a list index maps directly to
            // gameScreen.gameMode.
            modeList.append( getString( 209 + i ), null );
        }
        modeList.addCommand( backCommand );
        modeList.setCommandListener( this );
        // Type 2 is List.MULTIPLE. Each of the five entries (strings 230 to 234) maps by position
        // to gameScreen.optionFlags.
        optionsList = new List( getString( 206 ), 2 );
        for ( int i = 0; i < 5; ++i )
        {
            optionsList.append( getString( 230 + i ), null );
        }
        optionsList.addCommand( recordBackCommand );
        optionsList.setCommandListener( this );
        // The text box starts with the current player name and accepts up to 12 chars of any input
        // (constraint 0).
        nameInput = new TextBox( getString( 219 ), gameScreen.playerName, 12, 0 );
        nameInput.addCommand( nameOkCommand );
        nameInput.addCommand( discardCommand );
        nameInput.setCommandListener( this );
        // Constraint 3 is TextField.PHONENUMBER. Its text becomes the number field of the SMS
        // address in sendSms.
        smsBox = new TextBox( getString( 454 ), "", 30, 3 );
        smsBox.addCommand( sendCommand );
        smsBox.addCommand( discardCommand );
        smsBox.addCommand( moreInfoCommand );
        smsBox.setCommandListener( this );
        aboutForm = new Form( getString( 217 ) );
        aboutForm.append( aboutText );
        aboutForm.addCommand( backCommand );
        aboutForm.setCommandListener( this );
        choiceList = new List( getString( 285 ), 3 );
        choiceList.setCommandListener( this );
        choiceList.addCommand( backCommand );
        choiceList.append( getString( 283 ), null );
        choiceList.append( getString( 284 ), null );
        // Nine slots with nulls at 0 and 4; the array is passed as-is to gameScreen.setCommands
        // when the main screen appears.
        mainMenuCommands = new Command[ 9 ];
        mainMenuCommands[ 0 ] = null;
        mainMenuCommands[ 1 ] = singleCommand;
        mainMenuCommands[ 2 ] = tournamentCommand;
        mainMenuCommands[ 3 ] = characterCommand;
        mainMenuCommands[ 4 ] = null;
        mainMenuCommands[ 5 ] = optionsCommand;
        mainMenuCommands[ 6 ] = helpCommand;
        mainMenuCommands[ 7 ] = aboutCommand;
        mainMenuCommands[ 8 ] = exitCommand;
        pauseMenuCommands = new Command[ 7 ];
        pauseMenuCommands[ 0 ] = continueCommand;
        pauseMenuCommands[ 1 ] = endCommand;
        pauseMenuCommands[ 2 ] = restartCommand;
        pauseMenuCommands[ 3 ] = optionsCommand;
        pauseMenuCommands[ 4 ] = helpCommand;
        pauseMenuCommands[ 5 ] = aboutCommand;
        pauseMenuCommands[ 6 ] = exitCommand;
        characterMenuCommands = new Command[ 5 ];
        characterMenuCommands[ 0 ] = nameCommand;
        characterMenuCommands[ 1 ] = editCommand;
        characterMenuCommands[ 2 ] = smsCommand;
        characterMenuCommands[ 3 ] = photoCommand;
        characterMenuCommands[ 4 ] = recordBackCommand;
        // The title screen is shown before the connections open, so any data received after that
        // finds gameScreen and the commands already set up.
        showScreen( SCREEN_TITLE );
        openConnections( );
    }

    public GameScreen createCanvas( )
    {
        // Stores the canvas in gameScreen as well as returning it; later code reads the field.
        return gameScreen = new GameScreen( this );
    }

    /**
     * The first matching branch wins, so order matters. The options-screen BACK case is tested
     * first. Any SCREEN-type command arriving while the mode, arena or choice list is current
     * counts as a list selection.
     */
    public void commandAction( Command command, Displayable displayable )
    {
        dispatchCommand( command, displayable );
        // The replacement uses the pendingAction value from the previous call, and the value is
        // reset before any branch can set it again.
        if ( pendingAction == 2 )
        {
            command = smsCommand;
        }
        else if ( pendingAction == 1 )
        {
            command = photoCommand;
        }
        pendingAction = 0;
        // Any BACK-type command on the options screen saves the list selection. Flag 0 then plays
        // sound 64 or stops sounds, flag 1 is passed to setLight, and the main screen is shown.
        if ( command.getCommandType( ) == 2 && currentScreen == SCREEN_OPTIONS )
        {
            for ( int index = 0; index < optionsList.size( ); ++index )
            {
                gameScreen.optionFlags[ index ] = optionsList.isSelected( index );
            }
            gameScreen.saveOptions( );
            if ( gameScreen.optionFlags[ 0 ] )
            {
                gameScreen.playSound( 64, false );
            }
            else
            {
                gameScreen.stopSounds( );
            }
            gameScreen.setLight( gameScreen.optionFlags[ 1 ] );
            showScreen( SCREEN_MAIN );
            return;
        }
        if ( command == exitCommand )
        {
            destroyApp( true );
            notifyDestroyed( );
        }
        else if ( command == infoCommand )
        {
            infoForm = new Form( getString( 400 ) );
            infoForm.append( getString( 406 ) );
            infoForm.setCommandListener( this );
            // Leaving this info form later acts as photoCommand through pendingAction.
            pendingAction = 1;
            showScreen( SCREEN_INFO );
        }
        else if ( command == moreInfoCommand )
        {
            infoForm = new Form( getString( 400 ) );
            infoForm.append( getString( 455 ) );
            infoForm.setCommandListener( this );
            // Leaving this info form later acts as smsCommand through pendingAction.
            pendingAction = 2;
            showScreen( SCREEN_INFO );
        }
        else if ( command == skipReceivedCommand )
        {
            receivedData = null;
            needsRefresh = true;
            showScreen( SCREEN_MAIN );
        }
        else if ( command == acceptCommand )
        {
            // The canvas is shown before the loader thread starts. loaderAction 2 selects the job
            // the new thread runs through GameScreen's run method.
            Display.getDisplay( this ).setCurrent( gameScreen );
            gameScreen.setProgress( 0 );
            gameScreen.loaderAction = 2;
            gameScreen.loaderThread = new Thread( gameScreen );
            gameScreen.loaderThread.start( );
        }
        else if ( command == backCommand || command == cancelCommand || command == recordBackCommand || command == clearCommand )
        {
            // The back-style commands share one path; the progress values 0, 25, 50, 75 and 100
            // mark the steps toward the main screen.
            gameScreen.setProgress( 0 );
            if ( gameScreen.placeIndex > 0 && gameScreen.tournamentOver && command == recordBackCommand && gameScreen.optionFlags[ 0 ] )
            {
                gameScreen.playSound( 64, false );
            }
            gameScreen.setProgress( 25 );
            if ( gameScreen.tournament && gameScreen.optionFlags[ 0 ] && command == backCommand && gameScreen.optionFlags[ 0 ] )
            {
                gameScreen.playSound( 64, false );
            }
            gameScreen.setProgress( 50 );
            // A finished tournament is closed and its game-over image released before returning to
            // the menu.
            if ( gameScreen.tournament && gameScreen.tournamentOver )
            {
                gameScreen.menuMode = false;
                gameScreen.endGame( );
                gameScreen.gameOverImage = null;
                System.gc( );
                gameScreen.removeCommand( recordBackCommand );
            }
            gameScreen.setProgress( 75 );
            if ( command == clearCommand )
            {
                if ( gameScreen.optionFlags[ 0 ] )
                {
                    gameScreen.playSound( 64, false );
                }
                gameScreen.removeCommand( clearCommand );
                gameScreen.removeCommand( continueSavedCommand );
                gameScreen.removeCommand( backCommand );
                gameScreen.menuMode = false;
            }
            gameScreen.setProgress( 100 );
            gameScreen.phase = 0;
            showScreen( SCREEN_MAIN );
        }
        else if ( command.getCommandType( ) == 1 && currentScreen == SCREEN_MODE_LIST )
        {
            // The list index becomes the mode directly. A tournament shows the canvas and goes
            // straight to a round, while a single game goes on to the arena list.
            gameScreen.gameMode = modeList.getSelectedIndex( );
            if ( gameScreen.tournament )
            {
                Display.getDisplay( this ).setCurrent( gameScreen );
                gameScreen.clearCommands( );
            }
            showScreen( gameScreen.tournament ? SCREEN_ROUND : SCREEN_ARENA_LIST );
            if ( gameScreen.gameMode == GameScreen.MODE_RANDOM )
            {
                gameScreen.clearCommands( );
            }
        }
        else if ( command.getCommandType( ) == 1 && currentScreen == SCREEN_ARENA_LIST )
        {
            gameScreen.clearCommands( );
            // Arenas are numbered from 1, so list index 0 becomes arena 1.
            gameScreen.arena = arenaList.getSelectedIndex( ) + 1;
            showScreen( SCREEN_ROUND );
        }
        else if ( command == singleCommand )
        {
            gameScreen.tournament = false;
            showScreen( SCREEN_MODE_LIST );
        }
        else if ( command == tournamentCommand )
        {
            gameScreen.tournament = true;
            if ( gameScreen.optionFlags[ 0 ] )
            {
                gameScreen.playSound( 67, true );
            }
            // When a save exists the player first chooses between continuing and starting fresh on
            // the choice list.
            if ( gameScreen.hasSave( ) )
            {
                showScreen( SCREEN_CHOICE );
            }
            else
            {
                gameScreen.saveCreated = true;
                gameScreen.clearCommands( );
                showScreen( SCREEN_MODE_LIST );
            }
            gameScreen.startBlinkThread( );
        }
        else if ( command == characterCommand || command == backListCommand )
        {
            if ( command == backListCommand )
            {
                gameScreen.removeCommand( backListCommand );
            }
            gameScreen.saveProgress( );
            showScreen( SCREEN_CHARACTER );
        }
        else if ( command == continueCommand )
        {
            gameScreen.resumeGame( );
        }
        else if ( command == restartCommand )
        {
            gameScreen.resetTimers( );
            // The flag is set before resumeGame so the resumed game runs with it.
            gameScreen.squadPicked = true;
            gameScreen.resumeGame( );
        }
        else if ( command == endCommand )
        {
            gameScreen.clearCommands( );
            gameScreen.setProgress( 0 );
            if ( gameScreen.optionFlags[ 0 ] )
            {
                gameScreen.playSoundDefault( 64 );
            }
            gameScreen.endGame( );
        }
        else if ( command == optionsCommand )
        {
            showScreen( SCREEN_OPTIONS );
        }
        else if ( command == aboutCommand )
        {
            showScreen( SCREEN_ABOUT );
        }
        else if ( command == helpCommand )
        {
            showScreen( SCREEN_HELP );
        }
        else if ( command == nameCommand )
        {
            showScreen( SCREEN_NAME_INPUT );
        }
        else if ( command == saveCharacterCommand || command == discardCommand )
        {
            gameScreen.removeCommand( saveCharacterCommand );
            gameScreen.removeCommand( discardCommand );
            gameScreen.removeCommand( sendCommand );
            if ( command == saveCharacterCommand )
            {
                gameScreen.saveProgress( );
            }
            else
            {
                gameScreen.loadSave( );
            }
            needsRefresh = true;
            showScreen( SCREEN_CHARACTER );
        }
        else if ( command == nameOkCommand || command == editCommand )
        {
            // Only the text box's OK commits the typed name and resets the save; editCommand opens
            // the stat editor with the current name.
            gameScreen.nameEntered = ( command == nameOkCommand );
            if ( gameScreen.nameEntered )
            {
                gameScreen.resetSave( false );
                gameScreen.playerName = nameInput.getString( );
            }
            showScreen( SCREEN_STAT_EDITOR );
        }
        else if ( command == continueSavedCommand )
        {
            gameScreen.stopped = false;
            gameScreen.menuMode = false;
            if ( !gameScreen.tournamentOver )
            {
                gameScreen.removeCommand( continueSavedCommand );
                gameScreen.removeCommand( clearCommand );
                // A saved level of 0 picks a random mode from 1 to 4. Every unfinished continue
                // then picks a random arena from 1 to levelCounts of that mode.
                if ( gameScreen.savedLevel == 0 )
                {
                    gameScreen.gameMode = nextRandom( 4 ) + 1;
                }
                gameScreen.arena = nextRandom( GameScreen.levelCounts[ gameScreen.gameMode ] ) + 1;
            }
            else
            {
                gameScreen.endGame( );
            }
        }
        else if ( command.getCommandType( ) == 1 && currentScreen == SCREEN_CHOICE )
        {
            // Index 1 starts a new save through the mode list; index 0 goes straight to a round.
            gameScreen.saveCreated = ( choiceList.getSelectedIndex( ) == 1 );
            showScreen( gameScreen.saveCreated ? SCREEN_MODE_LIST : SCREEN_ROUND );
        }
        else if ( command == photoCommand )
        {
            showScreen( SCREEN_FILE_PICK );
        }
        else if ( currentScreen == SCREEN_FILE_PICK )
        {
            Display.getDisplay( this ).setCurrent( gameScreen );
            gameScreen.loaderAction = 0;
            gameScreen.loaderThread = new Thread( gameScreen );
            gameScreen.loaderThread.start( );
        }
        else if ( command == discardPictureCommand )
        {
            pictureImage = null;
            previewImage = null;
            System.gc( );
            gameScreen.removeCommand( discardPictureCommand );
            gameScreen.removeCommand( usePictureCommand );
            gameScreen.photoPreview = false;
            showScreen( SCREEN_CHARACTER );
        }
        else if ( command == usePictureCommand )
        {
            gameScreen.clearCommands( );
            gameScreen.removeCommand( usePictureCommand );
            gameScreen.removeCommand( discardPictureCommand );
            Display.getDisplay( this ).setCurrent( gameScreen );
            gameScreen.setProgress( 0 );
            // The picked picture is stored, then reloaded at the default 12-pixel size before
            // being appended, so the appended image is the small version.
            gameScreen.storeImage( pictureImage );
            pictureImage = null;
            previewImage = null;
            System.gc( );
            photoSize = 12;
            loadPicture( pictureName );
            gameScreen.setProgress( 90 );
            gameScreen.removeCommand( discardPictureCommand );
            gameScreen.removeCommand( usePictureCommand );
            gameScreen.photoPreview = false;
            gameScreen.appendImage( pictureImage );
            gameScreen.setProgress( 100 );
            showScreen( SCREEN_NOTICE );
        }
        else if ( command == smsCommand )
        {
            Display.getDisplay( this ).setCurrent( smsBox );
        }
        else if ( command == sendCommand )
        {
            display.setCurrent( gameScreen );
            gameScreen.loaderAction = 1;
            gameScreen.loaderThread = new Thread( gameScreen );
            gameScreen.loaderThread.start( );
        }
    }

    /**
     * Sends to the number typed in smsBox. On success needsRefresh forces the character screen to
     * rebuild; on failure the screen is shown without forcing a rebuild.
     */
    public void sendSms( )
    {
        try
        {
            gameScreen.setProgress( 0 );
            final Connection connection = new Connection( "SMS:" + smsBox.getString( ) + ":" + appId );
            connection.send( buildSmsPayload( ) );
            gameScreen.setProgress( 0 );
            gameScreen.setProgress( 100 );
            needsRefresh = true;
            showScreen( SCREEN_CHARACTER );
        }
        catch ( Exception exception )
        {
            showScreen( SCREEN_CHARACTER );
        }
    }

    /**
     * Does nothing when screen equals currentScreen and needsRefresh is false. currentScreen is
     * updated before the branch runs, so a failing branch still leaves the new id.
     */
    public void showScreen( int screen )
    {
        if ( screen != currentScreen || needsRefresh )
        {
            currentScreen = screen;
            if ( screen == SCREEN_MAIN )
            {
                gameScreen.clearCommands( );
                gameScreen.removeCommand( continueSavedCommand );
                gameScreen.removeCommand( clearCommand );
                gameScreen.frameImage = null;
                gameScreen.blinkThread = null;
                System.gc( );
                if ( gameScreen.menuPaused )
                {
                    gameScreen.setCommands( pauseMenuCommands );
                }
                else
                {
                    // A waiting received payload takes priority over the main menu. This path
                    // returns before the final line, so needsRefresh keeps its value.
                    if ( receivedData != null )
                    {
                        receivedForm = new Form( getString( 457 ) );
                        receivedForm.append( getString( 458 ) + " " + receivedName );
                        if ( hasMatch )
                        {
                            receivedForm.append( "\n" + getString( 460 ) );
                        }
                        receivedForm.addCommand( acceptCommand );
                        receivedForm.addCommand( skipReceivedCommand );
                        receivedForm.setCommandListener( this );
                        Display.getDisplay( this ).setCurrent( receivedForm );
                        return;
                    }
                    gameScreen.setCommands( mainMenuCommands );
                }
                display.setCurrent( gameScreen );
            }
            else if ( screen == SCREEN_MODE_LIST )
            {
                display.setCurrent( modeList );
            }
            else if ( screen == SCREEN_INFO )
            {
                // infoForm must already have been created by the info or more-info command,
                // because this branch only adds the back command to it.
                infoForm.addCommand( backFormCommand );
                display.setCurrent( infoForm );
            }
            else if ( screen == SCREEN_ARENA_LIST )
            {
                // Random mode skips arena selection by calling showScreen again for a round. That
                // inner call runs because the id differs, and it resets needsRefresh itself.
                if ( gameScreen.gameMode != GameScreen.MODE_RANDOM )
                {
                    arenaList = new List( getString( 300 ), 3 );
                    for ( int index = 0; index < GameScreen.levelCounts[ gameScreen.gameMode ]; ++index )
                    {
                        // Arena titles are consecutive strings starting at the mode's entry in
                        // levelTitleIds.
                        arenaList.append( getString( GameScreen.levelTitleIds[ gameScreen.gameMode ] + index ), null );
                    }
                    arenaList.addCommand( backCommand );
                    arenaList.setCommandListener( this );
                    display.setCurrent( arenaList );
                }
                else
                {
                    showScreen( SCREEN_ROUND );
                }
            }
            else if ( screen == SCREEN_ROUND )
            {
                display.setCurrent( gameScreen );
                // When the images are not loaded yet, a loader thread with action 4 prepares the
                // round; otherwise the round starts at once.
                if ( !gameScreen.imagesLoaded )
                {
                    gameScreen.loaderAction = 4;
                    gameScreen.loaderThread = new Thread( gameScreen );
                    gameScreen.loaderThread.start( );
                }
                else
                {
                    gameScreen.startGame( );
                }
            }
            else if ( screen == SCREEN_CHARACTER )
            {
                gameScreen.clearCommands( );
                gameScreen.editingStats = false;
                if ( gameScreen.imagesLoaded )
                {
                    if ( gameScreen.phase == 0 )
                    {
                        gameScreen.loadResources( );
                    }
                    gameScreen.setCommands( characterMenuCommands );
                    display.setCurrent( gameScreen );
                    gameScreen.tickRender( );
                }
                else
                {
                    display.setCurrent( gameScreen );
                    // Without loaded images the canvas is shown at once and loader action 5 runs
                    // on a new thread.
                    gameScreen.loaderAction = 5;
                    gameScreen.loaderThread = new Thread( gameScreen );
                    gameScreen.loaderThread.start( );
                }
                gameScreen.startBlinkThread( );
            }
            else if ( screen == SCREEN_OPTIONS )
            {
                for ( int index = 0; index < optionsList.size( ); ++index )
                {
                    // Copies every option flag into the list's selection.
                    optionsList.setSelectedFlags( gameScreen.optionFlags );
                }
                display.setCurrent( optionsList );
            }
            else if ( screen == SCREEN_ABOUT )
            {
                display.setCurrent( aboutForm );
            }
            else if ( screen == SCREEN_HELP )
            {
                // The help form is built once and reused on later visits.
                if ( helpForm == null )
                {
                    helpForm = new Form( getString( 218 ) );
                    String text = getString( 200 );
                    int index;
                    // Collapse each "\nn" marker into a single line break
                    while ( ( index = text.indexOf( "\nn" ) ) != -1 )
                    {
                        // In Java source "\nn" is a line break followed by the letter n, so each
                        // pass removes that letter and keeps the break. For example, "a\nnb"
                        // becomes "a\nb".
                        text = text.substring( 0, index ) + '\n' + text.substring( index + 2 );
                    }
                    helpForm.append( text );
                    helpForm.addCommand( backCommand );
                    helpForm.setCommandListener( this );
                }
                display.setCurrent( helpForm );
            }
            else if ( screen == SCREEN_NAME_INPUT )
            {
                display.setCurrent( nameInput );
            }
            else if ( screen == SCREEN_STAT_EDITOR )
            {
                gameScreen.photoPreview = false;
                gameScreen.messageText = null;
                for ( int index = 0; index < 4; ++index )
                {
                    // The four stats from index 2 upward become the editor's limits, taken from
                    // the values before editing begins.
                    gameScreen.statLimits[ index ] = gameScreen.playerStats[ index + 2 ];
                }
                gameScreen.clearCommands( );
                gameScreen.addCommand( saveCharacterCommand );
                gameScreen.addCommand( discardCommand );
                gameScreen.editingStats = true;
                gameScreen.computeStats( );
                display.setCurrent( gameScreen );
                gameScreen.tickRender( );
                gameScreen.startBlinkThread( );
            }
            else if ( screen == SCREEN_TITLE )
            {
                display.setCurrent( gameScreen );
                gameScreen.startBlinkThread( );
            }
            else if ( screen == SCREEN_CHOICE )
            {
                gameScreen.clearCommands( );
                display.setCurrent( choiceList );
            }
            else if ( screen == SCREEN_FILE_PICK )
            {
                gameScreen.setProgress( 0 );
                gameScreen.clearCommands( );
                // hasFiles has already built the list and made it current. The commands are only
                // added here when it has at least one entry.
                if ( hasFiles( ) )
                {
                    gameScreen.setProgress( 100 );
                    fileList.addCommand( discardCommand );
                    fileList.addCommand( infoCommand );
                    fileList.setCommandListener( this );
                    display.setCurrent( fileList );
                }
                else if ( filesAvailable )
                {
                    fileList = null;
                    noticeForm = new Form( getString( 401 ) );
                    noticeForm.append( getString( 403 ) );
                    noticeForm.setCommandListener( this );
                    noticeForm.addCommand( discardCommand );
                    gameScreen.setProgress( 100 );
                    Display.getDisplay( this ).setCurrent( noticeForm );
                }
                else
                {
                    showScreen( SCREEN_CHARACTER );
                }
            }
            else if ( screen == SCREEN_PICTURE_LOAD )
            {
                try
                {
                    gameScreen.setProgress( 0 );
                    // The selected file name is kept in pictureName so usePictureCommand can load
                    // the same file again at the smaller size.
                    pictureName = fileList.getString( fileList.getSelectedIndex( ) );
                    gameScreen.setProgress( 0 );
                    // 20 pixels is the preview size; loadPicture then uses a scale factor of 2 and
                    // loads the picture at 40 by 40.
                    photoSize = 20;
                    loadPicture( pictureName );
                    previewImage = pictureImage;
                    gameScreen.setProgress( 100 );
                    gameScreen.messageText = null;
                    gameScreen.photoPreview = true;
                    gameScreen.addCommand( usePictureCommand );
                    gameScreen.addCommand( discardPictureCommand );
                    gameScreen.setCommandListener( this );
                    Display.getDisplay( this ).setCurrent( gameScreen );
                }
                catch ( Exception exception )
                {
                }
            }
            else if ( screen == SCREEN_NOTICE )
            {
                ( noticeForm = new Form( getString( 404 ) ) ).append( getString( 402 ) );
                // The notice offers nameOkCommand, so confirming it opens the stat editor through
                // commandAction.
                noticeForm.setCommandListener( this );
                noticeForm.addCommand( nameOkCommand );
                Display.getDisplay( this ).setCurrent( noticeForm );
            }
        }
        needsRefresh = false;
    }

    public void openConnections( )
    {
        // The null check makes repeated calls open the SMS listening connection and the internal
        // connection only once.
        if ( internalConnection == null )
        {
            smsConnection = new Connection( "SMS:0815:" + appId );
            smsConnection.setListener( this );
            internalConnection = new Connection( "INTERNAL:" );
            internalConnection.setListener( this );
        }
    }

    public boolean isCanvasReady( Canvas canvas )
    {
        return true;
    }

    /**
     * Expects the buildSmsPayload layout: a length byte n, n name bytes, and then the rest. A
     * length larger than the remaining bytes rejects the data, and a negative length gives an
     * empty name.
     */
    public void receiveData( byte[] data )
    {
        if ( receivedData != null )
        {
            return;
        }
        if ( data == null || data.length < 1 || data[ 0 ] > data.length - 1 )
        {
            return;
        }
        matchIndex = -1;
        receivedData = data;
        receivedName = "";
        // First byte holds the length of the sender's name
        for ( int i = 1; i < 1 + data[ 0 ]; ++i )
        {
            // Each byte becomes one char. For example, {3, 'B', 'o', 'b', ...} yields "Bob".
            receivedName = receivedName + ( char ) data[ i ];
        }
        hasMatch = false;
        for ( int i = 0; i < gameScreen.recordCount; ++i )
        {
            // Compares only with the last recordCount squad names. A later match overwrites an
            // earlier one, so matchIndex ends at the last match.
            if ( receivedName.compareTo( gameScreen.squadNames[ gameScreen.squadNames.length - gameScreen.recordCount + i ] ) == 0 )
            {
                matchIndex = i;
                hasMatch = true;
            }
        }
    }

    public void onConnectionError( )
    {
    }

    public void pauseApp( )
    {
        // Only a running level (phase 1) is paused when the application is paused.
        if ( gameScreen.phase == 1 && gameScreen.levelRunning )
        {
            gameScreen.pauseGame( );
        }
    }

    public void updateCommands( )
    {
        // The continue and clear commands are shown unless the tournament is over and either a
        // game-over image exists or more than four places are ranked. In those cases the record
        // back command is offered when the player placed or more than four are ranked.
        if ( !gameScreen.tournamentOver || ( gameScreen.gameOverImage == null && gameScreen.rankOrder.length <= 4 ) )
        {
            gameScreen.addCommand( continueSavedCommand );
            gameScreen.addCommand( clearCommand );
        }
        else
        {
            gameScreen.removeCommand( continueSavedCommand );
            gameScreen.removeCommand( clearCommand );
            if ( gameScreen.placeIndex > 0 || gameScreen.rankOrder.length > 4 )
            {
                gameScreen.addCommand( recordBackCommand );
            }
        }
    }

    /**
     * Rebuilds fileList from the camera picture folder and makes it current before returning. A
     * listing error leaves it empty and clears filesAvailable, and the return value is true only
     * when at least one name was added.
     */
    public boolean hasFiles( )
    {
        filesAvailable = true;
        fileList = new List( getString( 401 ), 3 );
        gameScreen.setProgress( 0 );
        try
        {
            final String[] names = File.list( "a:/pictures/camera" );
            System.gc( );
            gameScreen.setProgress( 40 );
            for ( int i = 0; i < names.length; ++i )
            {
                fileList.append( names[ i ], null );
            }
            gameScreen.setProgress( 80 );
        }
        catch ( Exception exception )
        {
            filesAvailable = false;
        }
        gameScreen.setProgress( 100 );
        display.setCurrent( fileList );
        return fileList.size( ) > 0;
    }

    /**
     * Loads the picture square at imageSize, finds where opaque pixels begin along the middle row
     * and column, reloads it larger by the transparent margins, and center-crops it to photoSize.
     * A small lower-right area is then set to the transparent color. Any exception shows the
     * character screen.
     */
    public void loadPicture( String name )
    {
        try
        {
            resizing = true;
            gameScreen.setProgress( 0 );
            // Sizes: preview 20 * 2 = 40, default 12 * 3 = 36.
            if ( photoSize == 20 )
            {
                scaleFactor = 2;
            }
            else
            {
                scaleFactor = 3;
            }
            imageSize = photoSize * scaleFactor;
            scratch = null;
            pictureImage = null;
            gameScreen.buttonImage = null;
            gameScreen.tileImage = null;
            gameScreen.setProgress( 0 );
            System.gc( );
            // When the file is missing, pictureImage stays null and the method returns just below.
            if ( File.exists( "a:/pictures/camera/" + name ) >= 0 )
            {
                pictureImage = com.siemens.mp.lcdui.Image.createImageFromFile( "a:/pictures/camera/" + name, imageSize, imageSize );
            }
            gameScreen.setProgress( 0 );
            if ( pictureImage == null )
            {
                return;
            }
            gameScreen.trimImage( pictureImage );
            gameScreen.setProgress( 20 );
            // Find the opaque bounds along the middle row and column
            int left = 0;
            int top = 0;
            int right = imageSize - 1;
            int bottom = imageSize - 1;
            // A pixel whose top byte is zero counts as transparent. The post-increment leaves left
            // one past the first opaque pixel: with 6 transparent pixels it ends at 7, and right
            // ends one before, at 28 for a 36-pixel image.
            while ( com.siemens.mp.lcdui.Image.getPixelColor( pictureImage, left++, imageSize / 2 ) >> 24 == 0 && left < imageSize )
            {
            }
            gameScreen.setProgress( 35 );
            while ( com.siemens.mp.lcdui.Image.getPixelColor( pictureImage, right--, imageSize / 2 ) >> 24 == 0 && right > left )
            {
            }
            gameScreen.setProgress( 45 );
            while ( com.siemens.mp.lcdui.Image.getPixelColor( pictureImage, imageSize / 2, top++ ) >> 24 == 0 && top < imageSize )
            {
            }
            gameScreen.setProgress( 55 );
            while ( com.siemens.mp.lcdui.Image.getPixelColor( pictureImage, imageSize / 2, bottom-- ) >> 24 == 0 && bottom > top )
            {
            }
            gameScreen.setProgress( 60 );
            // This works out to 2 * imageSize + left - right - 1, at least photoSize. A fully
            // opaque 36-pixel row gives 72 + 1 - 34 - 1 = 38 and a width of 38 / 3 = 12. Margins
            // of 6 give 72 + 7 - 28 - 1 = 50 and 50 / 3 = 16.
            final int newWidth = Math.max( photoSize, 1 + imageSize + left - 1 + ( imageSize - ( right + 1 ) ) );
            final int newHeight = Math.max( photoSize, 1 + imageSize + top - 1 + ( imageSize - ( bottom + 1 ) ) );
            final int scaledW = newWidth / scaleFactor;
            final int scaledH = newHeight / scaleFactor;
            pictureImage = null;
            System.gc( );
            final Image scaled = com.siemens.mp.lcdui.Image.createImageFromFile( "a:/pictures/camera/" + name, scaledW, scaledH );
            gameScreen.setProgress( 65 );
            pictureImage = Image.createImage( photoSize, photoSize );
            // The negative offsets center the reloaded image in the square. A 16-pixel image in a
            // 12-pixel square is drawn at -2, cropping 2 pixels from each side.
            pictureImage.getGraphics( ).drawImage( scaled, -( ( scaled.getWidth( ) - photoSize ) / 2 ), -( ( scaled.getHeight( ) - photoSize ) / 2 ), 0 );
            gameScreen.trimImage( pictureImage );
            gameScreen.setProgress( 90 );
            // The scan starts 3 rows below the middle at the right edge, for example row 9, column
            // 11 when photoSize is 12.
            int row = photoSize / 2 + 3;
            int column = photoSize - 1;
            while ( com.siemens.mp.lcdui.Image.getPixelColor( pictureImage, column--, row ) >> 24 == 0 && column > 0 )
            {
            }
            // The post-decrement leaves column one left of the opaque pixel it found; this step
            // moves it back onto that pixel.
            ++column;
            // Each pass moves one row down and one column left while either of two neighboring
            // pixels is transparent. It stops at an opaque pair or when the column reaches the
            // middle, which marks the top-left corner of the area filled next.
            while ( ( com.siemens.mp.lcdui.Image.getPixelColor( pictureImage, column, ++row ) >> 24 == 0 || com.siemens.mp.lcdui.Image.getPixelColor( pictureImage, column + 1, row ) >> 24 == 0 ) && column > photoSize / 2 )
            {
                --column;
            }
            gameScreen.setProgress( 95 );
            // Fill the lower right corner with a fixed colour
            for ( int fillY = row; fillY < photoSize; ++fillY )
            {
                // Every pixel from the found column to the right edge and from the found row to
                // the bottom is set to GameScreen.TRANSPARENT_RGB.
                for ( int fillX = column; fillX < photoSize; ++fillX )
                {
                    com.siemens.mp.lcdui.Image.setPixelColor( pictureImage, fillX, fillY, GameScreen.TRANSPARENT_RGB );
                }
            }
            gameScreen.setProgress( 100 );
        }
        catch ( Exception exception )
        {
            showScreen( SCREEN_CHARACTER );
        }
        resizing = false;
    }

    public void flushSettings( )
    {
    }

    public void reset( )
    {
    }

    /**
     * Layout: name length byte, name bytes, six stat bytes, the type byte with an optional
     * 132-byte icon, then paddingLength zero bytes. The 7 in the size is the length byte plus the
     * six stats. "Bob" with type 2 gives 7 + 3 + 1 + 6 = 17 bytes, and with type 5 gives 7 + 3 +
     * 133 + 6 = 149.
     */
    public byte[] buildSmsPayload( )
    {
        final byte[] nameBytes = gameScreen.playerName.getBytes( );
        final byte typeByte = ( byte ) gameScreen.playerStats[ 0 ];
        byte[] iconBytes = new byte[ 1 ];
        if ( typeByte >= 4 )
        {
            // Types 4 and above send their picture: one type byte plus 11 * 12 = 132 icon bytes.
            iconBytes = new byte[ 133 ];
        }
        iconBytes[ 0 ] = typeByte;
        final byte[] payload = new byte[ 7 + nameBytes.length + iconBytes.length + MainMidlet.paddingLength ];
        gameScreen.setProgress( 20 );
        if ( iconBytes.length > 1 )
        {
            // Pack the 11x12 character icon as 3-3-2 bit colour bytes
            final Image characterImage = gameScreen.characterImages[ typeByte ];
            final byte[] rgb = new byte[ 3 ];
            for ( int row = 0; row < 12; ++row )
            {
                for ( int col = 0; col < 11; ++col )
                {
                    final int color = com.siemens.mp.lcdui.Image.getPixelColor( characterImage, col, row );
                    // Keeps the top 2 bits of blue and the top 3 bits each of red and green,
                    // packed as RRRGGGBB. Opaque white packs to 0xFF. A transparent pixel is sent
                    // as pure green, 7 << 2 = 0x1C.
                    rgb[ 0 ] = ( byte )( ( color & 0xFF ) >> 6 );
                    rgb[ 2 ] = ( byte )( ( color >> 16 & 0xFF ) >> 5 );
                    if ( color >> 24 != 0 )
                    {
                        rgb[ 1 ] = ( byte )( ( color >> 8 & 0xFF ) >> 5 );
                    }
                    else
                    {
                        rgb[ 0 ] = 0;
                        rgb[ 2 ] = 0;
                        rgb[ 1 ] = 7;
                    }
                    iconBytes[ 1 + row * 11 + col ] = ( byte )( rgb[ 2 ] << 5 | rgb[ 1 ] << 2 | rgb[ 0 ] );
                }
                // Progress climbs from 20 to 75 over the twelve rows.
                gameScreen.setProgress( 20 + row * 5 );
            }
        }
        int k = 0;
        payload[ k++ ] = ( byte ) nameBytes.length;
        for ( int col = 0; col < nameBytes.length; ++col )
        {
            payload[ k++ ] = nameBytes[ col ];
        }
        gameScreen.setProgress( 85 );
        for ( int col = 0; col < 6; ++col )
        {
            payload[ k++ ] = ( byte ) gameScreen.playerStats[ col ];
        }
        gameScreen.setProgress( 90 );
        for ( int col = 0; col < iconBytes.length; ++col )
        {
            payload[ k++ ] = iconBytes[ col ];
        }
        gameScreen.setProgress( 100 );
        return payload;
    }

    /**
     * The file name is the id in uppercase hex, so 26 loads "/_1A.png". A missing or unreadable
     * image returns null.
     */
    public Image loadIcon( int iconId )
    {
        try
        {
            return Image.createImage( "/_" + Integer.toHexString( iconId ).toUpperCase( ) + ".png" );
        }
        catch ( Exception exception )
        {
            return null;
        }
    }

    /**
     * Hands the waiting payload, sender name and match flag to gameScreen.addRecord. It then
     * clears the payload so receiveData accepts new data, and forces the main screen to rebuild.
     */
    public void confirmData( )
    {
        gameScreen.setProgress( 0 );
        gameScreen.addRecord( receivedData, receivedName, hasMatch );
        receivedData = null;
        needsRefresh = true;
        gameScreen.setProgress( 100 );
        showScreen( SCREEN_MAIN );
    }

    /**
     * Runs once when the class loads, before any instance exists. It turns on whole-archive
     * caching for loadResource, seeds nextRandom from the clock, and sets the payload padding.
     */
    static
    {
        System.gc( );
        MainMidlet.resourcesCached = true;
        MainMidlet.randomSeed = System.currentTimeMillis( );
        MainMidlet.paddingLength = 6;
    }
}
