/*
 * Runs the same request tests against each of seven Audio..._PlaylistManager IntentService
 * classes, loaded by name from the parameter id. Their static accessors differ in name from class
 * to class, so call picks by reflection a declared method whose name is in a list and whose
 * parameter count fits. Each test starts a service with an action intent and waits through
 * Broadcasts for the broadcast that answers it. It then checks the current playlist, the status
 * and the files written through PlaylistStore. setUp clears the current playlist first, because
 * that static state outlives a single test.
 */
package com.teldelor.RaiApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The LOAD, EXPAND, SAVE and CANCEL requests of the seven playlist managers, each started by its intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this fixed prefix for all seven managers, while action and broadcast names
     * use the per-manager prefix field.
     */
    private static final String EXTRA = "com.teldelor.RaiApp.PlaylistManager.extra.";

    /**
     * The name pattern labels each run by class, for example Audio68455.
     */
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> managers() {
        // the id, and whether its EXPAND keeps the playlist's own tracks
        return Arrays.asList(new Object[][] {{"68455", true}, {"68456", true}, {"68460", false}, {"68462", false},
                {"68466", true}, {"68478", true}, {"68480", true}});
    }

    private final Class<?> manager;
    private final String prefix;
    private final boolean keepsTracks;
    private Application app;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(String id, boolean keepsTracks) throws ClassNotFoundException {
        // A missing class throws ClassNotFoundException here, failing every test of that id.
        this.manager = Class.forName("com.teldelor.RaiApp.Audio" + id + "_PlaylistManager");
        // Uses a dot where the class name has an underscore, for example
        // com.teldelor.RaiApp.Audio68455.PlaylistManager; it also names the SharedPreferences file
        // that the status test edits.
        this.prefix = "com.teldelor.RaiApp.Audio" + id + ".PlaylistManager";
        this.keepsTracks = keepsTracks;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before any service starts, so no answer sent during the test is missed.
        broadcasts = new Broadcasts(prefix + ".broadcast.PLAYLIST_LOADED", prefix + ".broadcast.PLAYLIST_NOT_LOADED",
                prefix + ".broadcast.PLAYLIST_SAVED", prefix + ".broadcast.PLAYLIST_EXPANDED", prefix + ".broadcast.ERROR");
        setPlaylist(null);
    }

    /** Calls the manager's static method, whichever of the names it has. */
    private Object call(List<String> names, Object... args) throws Exception {
        // Only the name and the argument count are compared, not parameter types, and
        // getDeclaredMethods has no fixed order, so the first fit wins.
        for (Method method : manager.getDeclaredMethods()) {
            if (names.contains(method.getName()) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // A null receiver works only for static methods; an instance method would throw
                // NullPointerException here.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names.toString());
    }

    private Playlist playlist() throws Exception {
        return (Playlist) call(List.of("getPlaylist", "getCurrentPlaylist"));
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        call(List.of("setPlaylist", "setCurrentPlaylist"), playlist);
    }

    private PlaylistStatus status() throws Exception {
        // Each status reader takes the application as its only argument.
        return (PlaylistStatus) call(List.of("getStatus", "readStatus", "getStoredStatus"), app);
    }

    private boolean check(String... names) throws Exception {
        // The Boolean is unboxed, so each check method must return one.
        return (Boolean) call(Arrays.asList(names), app);
    }

    private IntentService start(String action, Intent extras) {
        Intent intent = new Intent(prefix + ".action." + action).putExtras(extras);
        // create and then startCommand with startId 1 hand the intent to a fresh instance. The
        // service is returned without waiting, so callers await the broadcast themselves.
        return (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class), intent).create()
                .startCommand(0, 1).get();
    }

    private Intent request(IntentService service, String action, Intent extras, String result) throws Exception {
        // Sends another intent to the same instance with startId 2. await returns the first
        // broadcast of result, so this suits only a result not broadcast earlier in the test.
        service.onStartCommand(new Intent(prefix + ".action." + action).putExtras(extras), 0, 2);
        return broadcasts.await(prefix + ".broadcast." + result);
    }

    private static Intent extras() {
        // An empty intent serves as a holder for chained extras, which putExtras then copies into
        // the request.
        return new Intent();
    }

    private static Playlist sample() {
        // Its two tracks are the base for the expand counts: 2 own plus 3 entries gives 5 when
        // tracks are kept, and 3 otherwise.
        return new Playlist("p1", "Morning", "news", "The morning news", "cover.png",
                List.of(new Track("a.mp3", "A", "first", "audio"), new Track("b.mp3", "B", "second", "audio")));
    }

    private Playlist readBack(String filename) throws Exception {
        // A separate store reads the file, so this checks what is on disk rather than what the
        // manager holds.
        PlaylistStore store = new PlaylistStore();
        store.load(app, filename);
        return store.getPlaylist(app);
    }

    private static Intent expandExtras() {
        // Each of these test arrays has three entries, one per added track.
        return extras().putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void assertExpanded(Playlist expanded) {
        assertEquals("p1", expanded.getId());
        assertEquals("Morning", expanded.getName());
        assertEquals("news", expanded.getCategory());
        assertEquals("The morning news", expanded.getDescription());
        assertEquals("cover.png", expanded.getImage());
        List<Track> tracks = expanded.getTracks();
        // For example, with keepsTracks true the expanded playlist holds 2 + 3 = 5 tracks.
        assertEquals(keepsTracks ? 5 : 3, tracks.size());
        Track last = tracks.get(tracks.size() - 1);
        // The last track comes from the third entry of each array.
        assertEquals("audio/track3.mp3", last.file);
        assertEquals("Track 3", last.title);
        assertEquals("Third track", last.description);
        assertEquals("audio", last.type);
    }

    @Test
    public void loadInstallsTheSavedPlaylist() throws Exception {
        new PlaylistStore(sample()).save(app, "list.dat");
        start("LOAD", extras().putExtra(EXTRA + "FILENAME", "list.dat"));

        // The answer echoes the requested filename.
        assertEquals("list.dat", broadcasts.await(prefix + ".broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("p1", playlist().getId());
        assertEquals("Morning", playlist().getName());
        assertEquals(2, playlist().getTracks().size());
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
        new PlaylistStore(sample()).save(app, "list.dat");
        // Waiting 20 ms makes the file older than the 5 ms limit, so the load is STALE and the
        // playlist stays null from setUp.
        Thread.sleep(20);
        start("LOAD", extras().putExtra(EXTRA + "FILENAME", "list.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", broadcasts.await(prefix + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(playlist());

        // A limit of 0 accepts the same file even though it is at least 20 ms old.
        start("LOAD", extras().putExtra(EXTRA + "FILENAME", "list.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        broadcasts.await(prefix + ".broadcast.PLAYLIST_LOADED");
        assertEquals("p1", playlist().getId());

        start("LOAD", extras().putExtra(EXTRA + "FILENAME", "missing.dat"));
        // This is the second PLAYLIST_NOT_LOADED of the test, hence the count of 2.
        assertEquals("NOT_FOUND", broadcasts.await(prefix + ".broadcast.PLAYLIST_NOT_LOADED", 2).getStringExtra(EXTRA + "STATUS"));

        // Without a filename the failure comes as ERROR, not as PLAYLIST_NOT_LOADED.
        start("LOAD", extras());
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsOneTrackPerEntry() throws Exception {
        setPlaylist(sample());
        start("EXPAND", expandExtras());

        // PLAYLIST_ID carries the id of the playlist that was expanded.
        assertEquals("p1", broadcasts.await(prefix + ".broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertExpanded(playlist());
    }

    @Test
    public void expandThenSaveWritesTheExpandedPlaylist() throws Exception {
        setPlaylist(sample());
        // With these two extras the same EXPAND request also writes the expanded playlist to the
        // file.
        start("EXPAND", expandExtras().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.dat"));

        broadcasts.await(prefix + ".broadcast.PLAYLIST_EXPANDED");
        // PLAYLIST_SAVED comes after PLAYLIST_EXPANDED, and readBack checks the copy on disk.
        assertEquals("expanded.dat", broadcasts.await(prefix + ".broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertExpanded(readBack("expanded.dat"));
    }

    @Test
    public void expandFailsWithoutAPlaylistOrWithUnequalArrays() throws Exception {
        // setUp left no current playlist, so this expand fails at once.
        start("EXPAND", expandExtras());
        assertEquals("ERROR_EXPANDING", broadcasts.await(prefix + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        Playlist original = sample();
        setPlaylist(original);
        // the framework's four email address types against three entries
        start("EXPAND", expandExtras().putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes));
        // This is the second ERROR, hence the count of 2. assertSame shows that the failed expand
        // kept the very same playlist object rather than a partial copy.
        Intent error = broadcasts.await(prefix + ".broadcast.ERROR", 2);
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(original, playlist());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setPlaylist(sample());
        start("SAVE", extras().putExtra(EXTRA + "FILENAME", "saved.dat"));

        assertEquals("saved.dat", broadcasts.await(prefix + ".broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist saved = readBack("saved.dat");
        assertEquals("p1", saved.getId());
        assertEquals("b.mp3", saved.getTracks().get(1).file);
    }

    @Test
    public void saveFailsWithoutAPlaylist() throws Exception {
        start("SAVE", extras().putExtra(EXTRA + "FILENAME", "saved.dat"));
        assertEquals("ERROR_SAVING", broadcasts.await(prefix + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // A failed save leaves no file behind.
        assertFalse(app.getFileStreamPath("saved.dat").exists());
    }

    @Test
    public void cancelledInstanceNeitherLoadsNorExpands() throws Exception {
        // other.dat exists, so a failed LOAD can only come from the cancel, not from a missing
        // file.
        new PlaylistStore(new Playlist("p2", "Evening", null, null, null, List.of())).save(app, "other.dat");
        Playlist original = sample();
        setPlaylist(original);
        // CANCEL goes to a new instance as startId 1, and every later request in this test goes to
        // that same instance.
        IntentService service = start("CANCEL", extras());

        Intent error = request(service, "LOAD", extras().putExtra(EXTRA + "FILENAME", "other.dat"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        // Sent as startId 3, after the LOAD that used 2.
        service.onStartCommand(new Intent(prefix + ".action.EXPAND").putExtras(expandExtras()), 0, 3);
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + ".broadcast.ERROR", 2).getStringExtra(EXTRA + "STATUS"));
        // Neither the cancelled LOAD of p2 nor the cancelled EXPAND replaced the current playlist.
        assertSame(original, playlist());
        // a request queued after the EXPAND shows that it sent no further error
        request(service, "SAVE", extras().putExtra(EXTRA + "FILENAME", "kept.dat"), "PLAYLIST_SAVED");
        // The SAVE still succeeds on the cancelled instance, so the cancel stopped only the load
        // and the expand.
        assertEquals(2, broadcasts.of(prefix + ".broadcast.ERROR").size());
    }

    @Test
    public void statusChecksAnswerFromTheLastStatus() throws Exception {
        // an unreadable file fails the read without an exception, and the load ends in ERROR_LOADING
        try (FileOutputStream out = app.openFileOutput("broken.dat", 0)) {
            out.write("not a playlist".getBytes());
        }
        start("LOAD", extras().putExtra(EXTRA + "FILENAME", "broken.dat"));
        // This ERROR_LOADING comes as PLAYLIST_NOT_LOADED, unlike the ERROR sent when no filename
        // is given.
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertFalse(check("isLoading", "isLoadingOrExpanding"));

        // Writing STATUS into the prefix-named preferences changes what the checks answer, so they
        // read the stored status. commit writes synchronously, so the next check sees it.
        app.getSharedPreferences(prefix, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(check("isLoading", "isLoadingOrExpanding"));
        assertFalse(check("isSaving", "isSavingOrExpanding"));
        assertFalse(check("isExpanding"));

        app.getSharedPreferences(prefix, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING turns all three checks true, whichever name variant each manager uses.
        assertTrue(check("isLoading", "isLoadingOrExpanding"));
        assertTrue(check("isSaving", "isSavingOrExpanding"));
        assertTrue(check("isExpanding"));

        setPlaylist(sample());
        start("SAVE", extras().putExtra(EXTRA + "FILENAME", "saved.dat"));
        // A completed SAVE replaces the EXPANDING status, so every check turns false again.
        broadcasts.await(prefix + ".broadcast.PLAYLIST_SAVED");
        assertFalse(check("isLoading", "isLoadingOrExpanding"));
        assertFalse(check("isSaving", "isSavingOrExpanding"));
        assertFalse(check("isExpanding"));
    }
}
