/*
 * Stand-in for the Fetch download library (com.tonyodev.fetch2), which is not served: the members
 * the IPS payment app setup calls, downloading over HttpURLConnection.
 */
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2core.Reason;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads requests on background threads and tells the observers of each download, on the main
 * thread, how it goes.
 */
public class Fetch {
    private final FetchConfiguration configuration;
    private final ExecutorService executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, List<FetchObserver<Download>>> observers = new HashMap<>();

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        executor = Executors.newFixedThreadPool(Math.max(1, configuration.concurrentLimit));
    }

    @SafeVarargs
    public final Fetch attachFetchObserversForDownload(int id, FetchObserver<Download>... fetchObservers) {
        synchronized (observers) {
            List<FetchObserver<Download>> list = observers.get(id);
            if (list == null) observers.put(id, list = new ArrayList<>());
            for (FetchObserver<Download> o : fetchObservers) if (!list.contains(o)) list.add(o);
        }
        return this;
    }

    @SafeVarargs
    public final Fetch removeFetchObserversForDownload(int id, FetchObserver<Download>... fetchObservers) {
        synchronized (observers) {
            List<FetchObserver<Download>> list = observers.get(id);
            if (list != null) for (FetchObserver<Download> o : fetchObservers) list.remove(o);
        }
        return this;
    }

    public Fetch enqueue(final Request request, final Func<Request> func, final Func<Error> func2) {
        final Download download = new Download(request);
        download.status = Status.QUEUED;
        main.post(() -> {
            if (func != null) func.call(request);
            notify(download, Reason.DOWNLOAD_QUEUED);
        });
        executor.execute(() -> {
            try {
                int status = configuration.downloader.download(request.getUrl(), new File(request.getFile()), percent -> {
                    download.status = Status.DOWNLOADING;
                    download.progress = percent;
                    main.post(() -> notify(download, Reason.DOWNLOAD_PROGRESS_CHANGED));
                });
                if (status / 100 == 2) {
                    download.status = Status.COMPLETED;
                    download.progress = 100;
                    main.post(() -> notify(download, Reason.DOWNLOAD_COMPLETED));
                    return;
                }
                download.error = Error.REQUEST_NOT_SUCCESSFUL;
            } catch (IOException e) {
                download.error = Error.UNKNOWN_IO_ERROR;
            }
            download.status = Status.FAILED;
            main.post(() -> {
                if (func2 != null) func2.call(download.error);
                notify(download, Reason.DOWNLOAD_ERROR);
            });
        });
        return this;
    }

    private void notify(Download download, Reason reason) {
        List<FetchObserver<Download>> list;
        synchronized (observers) {
            list = observers.get(download.getId());
            list = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (FetchObserver<Download> o : list) o.onChanged(download, reason);
    }

    public void close() {
        executor.shutdownNow();
        synchronized (Impl.class) {
            if (Impl.instance == this) Impl.instance = null;
        }
    }

    /** The default instance, made from the default configuration. */
    public static class Impl {
        private static FetchConfiguration configuration;
        private static Fetch instance;

        public static synchronized FetchConfiguration getDefaultFetchConfiguration() {
            return configuration;
        }

        public static synchronized void setDefaultInstanceConfiguration(FetchConfiguration fetchConfiguration) {
            configuration = fetchConfiguration;
        }

        public static synchronized Fetch getDefaultInstance() {
            if (instance == null) instance = new Fetch(configuration);
            return instance;
        }
    }
}
