/*
 * Owns the app's client-side services and server wrappers. Each one is created lazily on first
 * request, inside a method synchronized on this object, so a single instance is shared. Services
 * that need closing are pushed onto closeStack when created. stopAllServices closes the network
 * service first, then pops the stack. The constructor applies one-shot and daily data-reset rules
 * stored in shared preferences, deleting cached or private files through cleanData. It also
 * schedules a deferred user-data sync and a category/config update on a Handler. The server
 * wrappers all reach one shared RoutingManagerImpl through getRoutingManager.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;

import org.telvolor.android.R;
import org.telvolor.client.GreetingCardService;
import org.telvolor.client.ProfileService;
import org.telvolor.client.SearchService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.net.AccountServer;
import org.telvolor.net.GeocodeHelper;
import org.telvolor.net.GreetingCardServer;
import org.telvolor.net.ImageUploader;
import org.telvolor.net.PebbleServer;
import org.telvolor.net.PebkitHttpClient;
import org.telvolor.net.ReviewServer;
import org.telvolor.net.RoutingManager;
import org.telvolor.net.RoutingManagerImpl;
import org.telvolor.utils.AndroidResetFactory;
import org.telvolor.utils.AndroidUtils;
import org.telvolor.utils.ExternalStorageManager;
import org.telvolor.youtube.YoutubeServiceImpl;

public class ServiceCenterImpl implements ServiceCenter {
    private Context context;
    /**
     * Holds closeable services in creation order; popping closes the most recently created service
     * first.
     */
    private Stack<Closeable> closeStack;
    private SharedPreferences prefs;
    private NetworkServiceImpl networkService;
    private ImageServiceImpl imageService;
    private LocationServiceImpl locationService;
    private UpdateServiceImpl updateService;
    private CategoryServiceImpl categoryService;
    private TileServiceImpl tileService;
    private ReviewServiceImpl reviewService;
    private TileBaseServiceImpl tileBaseService;
    private UserDataCenterImpl userDataCenter;
    private PostPebbleServiceImpl postPebbleService;
    private AccountServiceImpl accountService;
    private PreviewServiceImpl previewService;
    private PebbleHistoryServiceImpl historyService;
    private FeaturedServiceImpl featuredService;
    private PebbleServer pebbleServer;
    private ReviewServer reviewServer;
    private RoutingManagerImpl routingManager;
    private ImageUploader imageUploader;
    private AccountServer accountServer;
    private YoutubeServiceImpl youtubeService;
    private GreetingCardServer greetingCardServer;
    private GeocodeHelper geocodeHelper;
    private ProfileServiceImpl profileService;
    private GreetingCardServiceImpl greetingCardService;
    private SearchServiceImpl searchService;
    private TranslateServiceImpl translateService;
    private FileServiceImpl fileService;

    /**
     * Built with Handler's no-argument constructor inside the constructor, so it binds to the
     * constructing thread's Looper and that thread must have one.
     */
    private Handler handler;

    public ServiceCenterImpl(Context context) {
        this.context = context;
        this.closeStack = new Stack<Closeable>();

        final SharedPreferences pref = getPrefs();
        boolean clearCache = false;
        boolean clearPrivate = false;
        boolean clearAll = false;

        // A compact yyyyMMdd string, so a plain string comparison with the stored lastStartupDate
        // tells whether this is the day's first startup.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final String today = sdf.format(new Date());


        // The Once flags are removed below after being read, so each requested clean happens on
        // one startup only.
        if (pref.getBoolean("cleanPrivateOnce", false)) {
            clearPrivate = true;
        }

        // cleanCacheOnce requests a full clean that includes the external image folders. Otherwise
        // the cache alone is cleared only when all of these hold: no private clean was requested,
        // dataRefresh is "daily", and lastStartupDate differs from today.
        if (pref.getBoolean("cleanCacheOnce", false)) {
            clearCache = true;
            clearAll = true;
        } else if ((clearPrivate || !"startup".equals(pref.getString("dataRefresh", "startup")))
                && !clearPrivate
                && "daily".equals(pref.getString("dataRefresh", "startup"))
                && !today.equals(pref.getString("lastStartupDate", null))) {
            clearCache = true;
        }

        // The preference edits are committed before cleanData runs, so the flags are already gone
        // even if deleting files fails part way.
        final SharedPreferences.Editor edit = pref.edit();
        edit.remove("cleanCacheOnce");
        edit.remove("cleanPrivateOnce");
        edit.putString("lastStartupDate", today);
        // A private clean also drops the stored author, phone and email. This goes with the user
        // databases and the YouTube account reset done in cleanData.
        if (clearPrivate) {
            edit.remove("author");
            edit.remove("phone");
            edit.remove("email");
        }
        edit.commit();

        cleanData(clearCache, clearPrivate, clearAll);

        // Message 1 refreshes categories and config. Message 2 syncs the account when logged in,
        // and otherwise syncs the locally kept user data.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    getUpdateService().updateCategories(null, false);
                    getUpdateService().updateConfig(false);
                }

                if (msg.what == 2) {
                    if (getAccountService().isLogined())
                        getAccountService().sync(false);
                    else
                        getUpdateService().syncUserData(false);
                }

                super.handleMessage(msg);
            };
        };

        // The sync is due 6 seconds after construction and the category/config update after 10
        // seconds. stopAllServices removes only the second if it is still pending.
        handler.sendEmptyMessageDelayed(2, 6000);
        handler.sendEmptyMessageDelayed(1, 10000);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The constructor calls this first, so prefs is already set
     * when stopAllServices reads the field directly.
     */
    public synchronized SharedPreferences getPrefs() {
        if (prefs == null) {
            this.prefs = context.getSharedPreferences("preferences", 0);
        }
        return prefs;
    }

    /**
     * Getters of this shape create their service once and register it for closing. Getters without
     * a closeStack push, such as getUpdateService, leave their service outside stopAllServices.
     */
    public synchronized FileServiceImpl getFileService() {
        if (fileService == null) {
            this.fileService = new FileServiceImpl(context);
            closeStack.add(this.fileService);
        }
        return fileService;
    }

    /**
     * One routing manager is shared by all the server wrappers below.
     */
    public synchronized RoutingManagerImpl getRoutingManager() {
        if (routingManager == null) {
            this.routingManager = new RoutingManagerImpl(context);
            closeStack.add(this.routingManager);
        }
        return routingManager;
    }

    /**
     * The anonymous subclass answers getRoutingManager by calling back into this center each time
     * it is asked, so every wrapper gets the same shared instance.
     */
    public synchronized PebbleServer getPebbleServer() {
        if (pebbleServer == null) {
            this.pebbleServer = new PebbleServer() {
                public RoutingManager getRoutingManager() {
                    return ServiceCenterImpl.this.getRoutingManager();
                };
            };
        }
        return pebbleServer;
    }

    public synchronized ReviewServer getReviewServer() {
        if (reviewServer == null) {
            this.reviewServer = new ReviewServer() {
                public RoutingManager getRoutingManager() {
                    return ServiceCenterImpl.this.getRoutingManager();
                };
            };
        }
        return reviewServer;
    }

    public synchronized ImageUploader getImageUploader() {
        if (imageUploader == null) {
            imageUploader = new ImageUploader() {
                public RoutingManager getRoutingManager() {
                    return ServiceCenterImpl.this.getRoutingManager();
                };
            };
        }
        return imageUploader;
    }

    public synchronized AccountServer getAccountServer() {
        if (accountServer == null) {
            accountServer = new AccountServer() {
                public RoutingManager getRoutingManager() {
                    return ServiceCenterImpl.this.getRoutingManager();
                };
            };
        }
        return accountServer;
    }

    /**
     * The geocode API key is read from a string resource.
     */
    public synchronized GeocodeHelper getGeocodeHelper() {
        if (geocodeHelper == null) {
            geocodeHelper = new GeocodeHelper(
                    context.getText(R.string.geocode_apikey).toString());
        }
        return geocodeHelper;
    }

    public synchronized GreetingCardServer getGreetingCardServer() {
        if (greetingCardServer == null) {
            greetingCardServer = new GreetingCardServer() {
                public RoutingManager getRoutingManager() {
                    return ServiceCenterImpl.this.getRoutingManager();
                }
            };
        }
        return greetingCardServer;
    }

    /**
     * Sets the static device id and user agent on PebkitHttpClient before the first network
     * service is built. The user agent joins the device model, the Android release and the package
     * version name and code.
     */
    public synchronized NetworkServiceImpl getNetworkService() {
        if (networkService == null) {
            PebkitHttpClient.ANDROID_ID = AndroidUtils.androidId(getContext());
            final PackageInfo info = AndroidUtils.getPackageInfo(getContext());
            String useragent = Build.MODEL + " Android v" + Build.VERSION.RELEASE + " PetsNextDoor/"
                    + info.versionName + "." + info.versionCode;
            PebkitHttpClient.USER_AGENT = useragent;
            // Not pushed onto closeStack; stopAllServices closes it explicitly before the stacked
            // services.
            networkService = new NetworkServiceImpl2(context);
        }
        return networkService;
    }

    public synchronized ImageServiceImpl getImageService() {
        if (imageService == null) {
            imageService = new ImageServiceImpl(this);
            closeStack.add(imageService);
        }
        return imageService;
    }

    public synchronized LocationServiceImpl getLocationService() {
        if (locationService == null) {
            this.locationService = new LocationServiceImpl(this);
            closeStack.add(locationService);
        }
        return locationService;
    }

    public synchronized UpdateServiceImpl getUpdateService() {
        if (updateService == null) {
            this.updateService = new UpdateServiceImpl(this);
        }
        return updateService;
    }

    public synchronized TileBaseServiceImpl getTileBaseService() {
        if (tileBaseService == null) {
            this.tileBaseService = new TileBaseServiceImpl(this);
            closeStack.add(tileBaseService);
        }
        return tileBaseService;
    }

    public synchronized TileServiceImpl getTileService() {
        if (tileService == null) {
            this.tileService = new TileServiceImpl(this);
            closeStack.add(tileService);
        }
        return tileService;
    }

    public synchronized CategoryServiceImpl getCategoryService() {
        if (categoryService == null) {
            this.categoryService = new CategoryServiceImpl(this);
        }
        return categoryService;
    }

    public synchronized ReviewServiceImpl getReviewService() {
        if (reviewService == null) {
            this.reviewService = new ReviewServiceImpl(this);
            closeStack.add(reviewService);
        }
        return reviewService;
    }

    public synchronized UserDataCenterImpl getUserDataCenter() {
        if (this.userDataCenter == null) {
            this.userDataCenter = new UserDataCenterImpl(this);
            closeStack.add(userDataCenter);
        }
        return userDataCenter;
    }

    public synchronized PostPebbleServiceImpl getPostPebbleService() {
        if (postPebbleService == null) {
            this.postPebbleService = new PostPebbleServiceImpl(this);
        }
        return postPebbleService;
    }

    public synchronized AccountServiceImpl getAccountService() {
        if (this.accountService == null) {
            this.accountService = new AccountServiceImpl(this);
        }
        return accountService;
    }
    public synchronized PreviewServiceImpl getPreviewService() {
        if (previewService == null) {
            previewService = new PreviewServiceImpl(this);
            closeStack.add(previewService);
        }
        return previewService;
    }

    public synchronized PebbleHistoryServiceImpl getHistoryService() {
        if (historyService == null) {
            historyService = new PebbleHistoryServiceImpl(this);
            closeStack.add(historyService);
        }

        return historyService;
    }

    public synchronized FeaturedServiceImpl getFeaturedService() {
        if (featuredService == null) {
            featuredService = new FeaturedServiceImpl(this);
            closeStack.add(featuredService);
        }

        return featuredService;
    }

    public synchronized YoutubeServiceImpl getYoutubeService() {
        if (youtubeService == null) {
            this.youtubeService = new YoutubeServiceImpl(this);
        }
        return youtubeService;
    }

    public synchronized GreetingCardService getGreetingCardService() {
        if (greetingCardService == null) {
            this.greetingCardService = new GreetingCardServiceImpl(this);
        }
        return greetingCardService;
    }

    public synchronized ProfileService getProfileService() {
        if (profileService == null) {
            this.profileService = new ProfileServiceImpl(this);
            closeStack.add(profileService);
        }
        return profileService;
    }

    /**
     * The SearchServiceImpl constructor asks for the network service and PebbleServer. The first
     * call here therefore also creates those if needed, which works because these monitors are
     * reentrant.
     */
    public synchronized SearchService getSearchService() {
        if (searchService == null) {
            this.searchService = new SearchServiceImpl(this);
        }
        return searchService;
    }

    public synchronized TranslateServiceImpl getTranslateService() {
        if (translateService == null) {
            this.translateService = new TranslateServiceImpl(this);
        }
        return translateService;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void stopAllServices() {
        // Any exception while closing or cleaning ends the whole process.
        try {
            // Drops a pending category/config update; a pending sync message stays queued.
            handler.removeMessages(1);
            if (networkService != null) {
                networkService.close();
            }
            // Pops until the stack is empty, so each registered service is closed once and a later
            // call finds nothing left to close.
            while (!closeStack.isEmpty()) {
                closeStack.pop().close();
            }
            // cleanCacheFinish asks for a cache clean at shutdown. The clean runs only when
            // dataRefresh is the default "startup", and the flag is removed either way.
            if (prefs.getBoolean("cleanCacheFinish", false)) {
                if (!"startup".equals(prefs.getString("dataRefresh", "startup"))) {
                    //ignore
                } else {
                    cleanData(true, false, false);
                }
                final SharedPreferences.Editor edit = prefs.edit();
                edit.remove("cleanCacheFinish");
                edit.commit();
            }
        }catch (Exception e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    /**
     * Deletes files chosen by the filter below under the app's data directory, the parent of
     * getFilesDir. clearCache and clearPrivate pick which databases and cache files go. clearAll
     * also removes files/DATA_* and featured.xml, plus the external thumb and large folders.
     */
    protected void cleanData(boolean clearCache, boolean clearPrivate, boolean clearAll) {
        if (clearCache || clearPrivate) {

            // Directories are accepted only when named exactly images, files or databases. Files
            // are matched by their parent directory's name, ignoring case.
            final FileFilter toDelete = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        final String name = pathname.getName();
                        if ("images".equals(name) || "files".equals(name) || "databases".equals(name)) {
                            return true;
                        } else {
                            return false;
                        }

                    } else {
                        final String parentName = pathname.getParentFile().getName();
                        if (clearCache) {
                            // With clearCache every file in images is removed. In files, only
                            // featured.xml and names starting with DATA_ go, and only when
                            // clearAll is also set.
                            if ("images".equalsIgnoreCase(parentName)) {
                                return true;
                            } else if ("files".equalsIgnoreCase(parentName)) {
                                if (clearAll && "featured.xml".equals(pathname.getName())) {
                                    return true;
                                }
                                if (clearAll && pathname.getName().startsWith("DATA_")) {
                                    return true;
                                }
                            } else if ("databases".equalsIgnoreCase(parentName)){
                                // Cache databases are matched on the whole file name, so a file
                                // such as pebbleCache-journal is not accepted.
                                if ("pebbleCache".equalsIgnoreCase(pathname.getName())) {
                                    return true;
                                }
                                if ("pebbleCacheInfo".equalsIgnoreCase(pathname.getName())) {
                                    return true;
                                }
                                if ("tileInfo".equalsIgnoreCase(pathname.getName())) {
                                    return true;
                                }
                                if ("pebbleHistory".equalsIgnoreCase(pathname.getName())) {
                                    return true;
                                }
                            }
                        }
                        // Private data means the user and userTileCount databases; clearPrivate on
                        // its own keeps the images and the cache databases.
                        if (clearPrivate) {
                            if ("databases".equalsIgnoreCase(parentName)) {
                                if ("user".equalsIgnoreCase(pathname.getName())) {
                                    return true;
                                } else if ("userTileCount".equalsIgnoreCase(pathname.getName())) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            };

            AndroidResetFactory.deleteAll(context.getFilesDir().getParentFile(), toDelete);
        }

        // Resetting the YouTube account creates the YouTube service if it does not exist yet.
        if (clearPrivate) {
            getYoutubeService().resetAccount();
        }

        if (clearAll) {
            final ExternalStorageManager esm = new ExternalStorageManager(context);
            try {
                // External folders are touched only when the storage state is at least READWRITE.
                // Any failure there is ignored, and the storage manager is still closed in the
                // finally block.
                if (esm.getState() >= ExternalStorageManager.READWRITE) {
                    final File external = esm.getExternalDir();
                    if (external.exists()) {
                        final File thumb = new File(external, "thumb");
                        if (thumb != null) {
                            AndroidResetFactory.deleteAll(thumb);
                        }

                        final File large = new File(external, "large");
                        if (large != null) {
                            AndroidResetFactory.deleteAll(large);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                esm.close();
            }
        }
    }
}
