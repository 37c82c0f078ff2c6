/*
 * Records a ride as a foreground location service. A start request stores a new ride, then asks
 * for location and pressure updates. Each delivered batch of locations is numbered, saved row by
 * row on IO coroutines, and added to an in-memory list whose summary is pushed to RecordingState.
 * Pause and resume intents stop and restart the location updates and mark where a new segment
 * begins. When the service is destroyed, it waits for pending saves, then closes the ride and
 * queues its upload in a scope that outlives the service. rideId, sequence, recorded,
 * resumesSegment and latestPressureHpa are shared between main-thread callbacks and IO coroutines,
 * so they are volatile, atomic or locked.
 */
package dev.dralazo.cyto.recording

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import dev.dralazo.cyto.MainActivity
import dev.dralazo.cyto.core.Figures
import dev.dralazo.cyto.core.Fix
import dev.dralazo.cyto.core.SummaryCalculator
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.FixRow
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.upload.UploadScheduler
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordingService : Service() {

    /**
     * With a SupervisorJob, one failed child, such as a failed startRide, does not cancel the
     * scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Parent of the batches being saved, a SupervisorJob for the same reason. Cancelling the scope
    // leaves them running; onDestroy waits for them before it closes the ride.
    private val saving = SupervisorJob()
    /**
     * Lazy, so the client is created on first use; onDestroy removes updates through it even when
     * no ride ever started.
     */
    private val client by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Numbers the fixes of the current ride from 0; a row's number plus one is the fix count
     * reported to RecordingState.
     */
    private val sequence = AtomicInteger(0)
    private lateinit var repository: RideRepository
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var sensors: SensorManager

    /**
     * Null until startRide returns and again from onDestroy on; the location callback, pause and
     * resume all do nothing while it is null. It is written on an IO thread and read on the main
     * thread.
     */
    @Volatile private var rideId: String? = null

    // Set by the first start request, before its ride is stored, so a second one cannot start
    // another ride.
    private val started = AtomicBoolean(false)

    /**
     * The last barometer reading, null with no pressure sensor or before the first event; every
     * fix copies whatever value is current, so consecutive fixes can share one reading.
     */
    @Volatile private var latestPressureHpa: Double? = null

    // Fixes of the current ride, kept for the running summary. Guarded by itself.
    private val recorded = mutableListOf<Fix>()

    // Set when the ride pauses; the next point saved is the first of a fresh segment.
    private val resumesSegment = AtomicBoolean(false)

    /**
     * Runs before any onStartCommand, so the lateinit fields are set by the time a command
     * arrives.
     */
    override fun onCreate() {
        super.onCreate()
        repository = RideRepository(CytoDatabase.get(this).rideDao())
        val power = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
        sensors = getSystemService(SENSOR_SERVICE) as SensorManager
    }

    /**
     * Pause and resume actions are checked first, so they never touch the started flag; any other
     * intent, including a null one from a sticky restart, is treated as a start request.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> {
                pauseRecording()
                return START_STICKY
            }
            ACTION_RESUME -> {
                resumeRecording()
                return START_STICKY
            }
        }
        // A start request while a ride is already recording, or still being stored, leaves that ride
        // unchanged.
        if (started.getAndSet(true)) return START_STICKY  // already running
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location the service stops before going foreground, and
            // START_NOT_STICKY keeps the system from recreating it.
            stopSelf()
            return START_NOT_STICKY
        }
        val activityType = intent?.getStringExtra(EXTRA_ACTIVITY_TYPE) ?: ACTIVITY_TYPE_RIDE
        // startForeground must come before any suspending work, so start it first.
        startForeground(
            NOTIFICATION_ID,
            notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        // The isHeld check avoids acquiring the lock a second time.
        if (!wakeLock.isHeld) wakeLock.acquire(WAKE_LOCK_TIMEOUT_MILLIS)

        // startRide runs on IO; the per-ride state is reset before updates are requested, so the
        // first fix is numbered 0 and no fixes from an earlier ride remain in the summary.
        scope.launch {
            val ride = repository.startRide(activityType)
            rideId = ride.rideId
            sequence.set(0)
            synchronized(recorded) { recorded.clear() }
            resumesSegment.set(false)
            RecordingState.begin(ride.rideId, activityType, ride.startedAtEpochMillis, ride.timezoneId)
            // Switched to the main thread, where pause and resume also call requestUpdates or
            // remove the callback.
            withContext(Dispatchers.Main) { requestUpdates() }
        }
        return START_STICKY
    }

    /**
     * Returns early before the ride is stored or when already paused. Only location updates stop;
     * the pressure listener stays registered.
     */
    private fun pauseRecording() {
        rideId ?: return
        if (RecordingState.current.value?.isPaused == true) return
        client.removeLocationUpdates(callback)
        resumesSegment.set(true)
        RecordingState.pause()
        notifyNow()
    }

    /**
     * Only a paused ride resumes; an unpaused or absent state leaves everything unchanged.
     */
    private fun resumeRecording() {
        rideId ?: return
        val state = RecordingState.current.value ?: return
        if (!state.isPaused) return
        RecordingState.resume()
        requestUpdates()
        notifyNow()
    }

    /**
     * Reposting under the same ID replaces the foreground notification, so its title and text
     * follow the paused state.
     */
    private fun notifyNow() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification())
    }

    /**
     * The permission can be revoked mid-ride, for example before a resume; stopSelf then leads to
     * onDestroy, which still closes the stored ride.
     */
    private fun requestUpdates() {
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf()
            return
        }
        // The interval and the minimum interval are both one second, and the request does not wait
        // for an accurate fix, so the first points may be coarse.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            FIX_INTERVAL_MILLIS,
        )
            .setMinUpdateIntervalMillis(FIX_INTERVAL_MILLIS)
            .setWaitForAccurateLocation(false)
            .build()
        client.requestLocationUpdates(request, callback, mainLooper)

        sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
            // The sampling period is in microseconds: 1,000 ms times 1000 gives 1,000,000 µs, one
            // reading per second to match the fixes.
            sensors.registerListener(
                pressureListener, it, FIX_INTERVAL_MILLIS.toInt() * 1000
            )
        }
    }

    private val pressureListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // For a pressure sensor, the first value is in hPa; an empty values array gives null.
            latestPressureHpa = event.values.firstOrNull()?.toDouble()
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Batches delivered before the ride is stored or after onDestroy are dropped.
            val id = rideId ?: return
            // Capture each delivered point, keeping the batch, not just the newest one. A point
            // flagged as the first of a fresh segment marks a resume after a pause.
            val points = result.locations.map { location ->
                val resumed = resumesSegment.getAndSet(false)
                // Points take consecutive sequence numbers in delivery order. Only the first point
                // after a pause starts a segment, because getAndSet clears the flag: with the flag
                // set, a batch of three gets true, false, false.
                FixRow(
                    rideId = id,
                    sequence = sequence.getAndIncrement(),
                    epochMillis = location.time,
                    latitude = location.latitude,
                    longitude = location.longitude,
                    // Altitude, speed and accuracy are each only reported when the device measured
                    // them, so a missing value is null rather than 0.
                    altitudeMetres = if (location.hasAltitude()) location.altitude else null,
                    speedMetresPerSecond = if (location.hasSpeed()) location.speed.toDouble() else null,
                    accuracyMetres = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                    pressureHpa = latestPressureHpa,
                    startsSegment = resumed,
                )
            }
            // Launched under saving rather than the scope's own job, so scope.cancel in onDestroy
            // does not stop a batch midway. Each batch runs as its own coroutine.
            scope.launch(saving) {
                points.forEach { row ->
                    repository.appendFix(row)
                    // Add and summarise under the lock, so the figures include the fix just added.
                    val summary = synchronized(recorded) {
                        recorded.add(row.toFix())
                        // The summary is recomputed from a copy of every fix so far, so its cost
                        // grows with the length of the ride.
                        SummaryCalculator.summarise(recorded.toList())
                    }
                    // For example, row sequence 41 reports a fix count of 42.
                    RecordingState.record(
                        fixCount = row.sequence + 1,
                        latitude = row.latitude,
                        longitude = row.longitude,
                        accuracyMetres = row.accuracyMetres,
                        epochMillis = row.epochMillis,
                        metrics = summary,
                        currentSpeedMetresPerSecond = row.speedMetresPerSecond,
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        client.removeLocationUpdates(callback)
        sensors.unregisterListener(pressureListener)
        // rideId is cleared before saving completes, so no new batch starts while the ride is
        // being closed.
        val finishedRide = rideId
        // Read before RecordingState.end is called below.
        val metrics = RecordingState.metrics()
        rideId = null
        // complete lets saving finish once its running batches end; join below waits for exactly
        // those.
        saving.complete()
        if (finishedRide != null) {
            // Close the ride row with the final metrics and queue the upload, in a scope that
            // outlives this service (scope is cancelled at the end of this method). NonCancellable
            // keeps the database calls alive even if teardown starts unwinding meanwhile.
            val appContext = applicationContext
            CoroutineScope(Dispatchers.IO).launch {
                withContext(NonCancellable) {
                    // The last batches are saved before the ride is closed.
                    saving.join()
                    repository.finishRide(finishedRide, metrics)
                    UploadScheduler.enqueue(appContext, finishedRide)
                }
            }
        }
        RecordingState.end()
        // The lock may already have expired after its timeout, hence the isHeld check.
        if (wakeLock.isHeld) wakeLock.release()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Creating a channel that already exists with the same values does nothing, so calling this
     * for every update is harmless. With no state, the text is "Tap to open"; when paused, the
     * title changes and the figures follow a fixed notice.
     */
    private fun notification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW)
        )
        val openAppIntent = Intent(this, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(
            this, 0, openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val state = RecordingState.current.value
        val paused = state?.isPaused == true
        val detail = if (state == null) "Tap to open"
            else "${Figures.kilometres(state.distanceMetres)} km · " +
                 Figures.duration(state.movingSeconds)
        val title = if (paused) "Cyto is paused" else "Cyto is recording"
        val text = if (paused) "Nothing is being recorded. $detail" else detail

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
    }

    /**
     * Not bindable; callers control the service only through the intents sent by the companion
     * functions.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "cyto-recording"
        private const val NOTIFICATION_ID = 1
        private const val FIX_INTERVAL_MILLIS = 1_000L
        private const val EXTRA_ACTIVITY_TYPE = "activityType"
        const val ACTIVITY_TYPE_RIDE = "Ride"

        private const val ACTION_PAUSE = "dev.dralazo.cyto.PAUSE"
        private const val ACTION_RESUME = "dev.dralazo.cyto.RESUME"

        private const val WAKE_LOCK_TAG = "cyto:recording"
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms, twelve hours.
         */
        private const val WAKE_LOCK_TIMEOUT_MILLIS = 12 * 60 * 60 * 1000L

        /**
         * startForegroundService requires a startForeground call soon after, and onStartCommand
         * makes it on every path except the missing-permission one, which stops the service
         * instead.
         */
        fun start(context: Context, activityType: String) {
            val intent = Intent(context, RecordingService::class.java)
                .putExtra(EXTRA_ACTIVITY_TYPE, activityType)
            context.startForegroundService(intent)
        }

        /**
         * Uses a plain startService; it has an effect only while a ride is stored, since
         * pauseRecording returns when rideId is null.
         */
        fun pause(context: Context) {
            context.startService(
                Intent(context, RecordingService::class.java).setAction(ACTION_PAUSE),
            )
        }

        fun resume(context: Context) {
            context.startService(
                Intent(context, RecordingService::class.java).setAction(ACTION_RESUME),
            )
        }

        /**
         * Stopping triggers onDestroy, which finishes the ride and queues its upload.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, RecordingService::class.java))
        }
    }
}
