/*
 * Exercises the device-information classes on the test JVM and Robolectric shadows. It covers
 * procfs parsing of this very process, tick conversion, stat deltas and the signal listener. It
 * also covers the monitor dispatcher, the monitors' rule of reporting until accepted, and binary
 * script-value records.
 */
package com.galravo.Syshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.galravo.Syshelper.DeviceInfo.CpuInfo.CpuTag;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.CpuTimes;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.DeviceStat;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.ProcStat;
import com.galravo.Syshelper.DeviceInfo.SignalInfo;
import com.galravo.Syshelper.Monitor.ApplicationsMonitor;
import com.galravo.Syshelper.Monitor.MonitorDispatcher;
import com.galravo.Syshelper.Monitor.MonitorType;
import com.galravo.Syshelper.Monitor.ProcessesMonitor;
import com.galravo.Syshelper.Scripts.ParamType;
import com.galravo.Syshelper.Scripts.ScriptValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatsTest {

	@Test
	public void procStatReadsThisProcess() {
		ProcessHandle self = ProcessHandle.current();
		// Reads this JVM's own procfs entry, so the values can be checked against ProcessHandle.
		ProcStat stat = new ProcStat((int) self.pid());
		assertTrue(stat.isInitSucceeded());
		assertEquals(self.pid(), stat.getProcessID());
		assertEquals(self.parent().get().pid(), stat.getParentProcessID());
		// the process's state is its main thread's, which waits while the tests run
		assertTrue(EnumSet.of(ProcStat.State.RUNNING, ProcStat.State.SLEEPING).contains(stat.getState()));
		// The JVM process's comm is its command name, java here, not a path.
		assertEquals("java", stat.getExecutablePath());
		assertTrue(stat.getNumberOfThreads() >= 1);
		// getTotalTimeClockTicks must stay the plain sum of its two parts.
		assertEquals(stat.getUserTimeClockTicks() + stat.getKernelTimeClockTicks(), stat.getTotalTimeClockTicks());
	}

	@Test
	public void cpuTicksConvertToMillis() {
		// 250 ticks for one tag give 2500 ms, that is 10 ms per tick; the sum over a mask holding
		// only USER's bit equals that single value.
		CpuTimes times = new CpuTimes("cpu 250 0 0 0 0 0 0 0 0 0");
		assertEquals(2500, times.getCpuTimeMillis(CpuTag.USER));
		assertEquals(2500, times.getTimesSumMillis(CpuTag.USER.bitwise));
	}

	@Test
	public void deviceStatDeltaCountsProcessesCreatedBetween() {
		DeviceStat before = new DeviceStat();
		DeviceStat after = new DeviceStat();
		// The two snapshots are read one after the other; the delta's count must equal their
		// difference, not the later total.
		assertEquals(after.getProcesses() - before.getProcesses(), before.getDelta(after).getProcesses());
	}

	@Test
	public void signalInfoListensOnceAndReadsCdmaDbm() throws Exception {
		TelephonyManager manager = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// Threads running SignalInfo's nested classes are counted before and after, to show that
		// the constructor starts exactly one.
		long listeners = listenerThreads();
		SignalInfo info = new SignalInfo(manager);
		info.update(); // still no reading
		// The listener is registered asynchronously, so the test polls every 10 ms until the
		// shadow holds one.
		while (shadowOf(manager).getListener() == null)
			Thread.sleep(10);
		assertEquals(1, listenerThreads() - listeners);
		// The CDMA part has cdmaDbm -80 and evdoDbm -90, so reading -80 shows that update takes
		// the CDMA dBm.
		shadowOf(manager).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(-80, -10, -90, -10, 5),
				new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		assertEquals(-80, (int) info.update().signalStrength);
	}

	private static long listenerThreads() {
		// Matches frames whose class name starts with SignalInfo's name followed by '$', that is,
		// its nested or anonymous classes.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(SignalInfo.class.getName() + "$"))).count();
	}

	@Test
	public void dispatcherRunsAMonitorRegisteredAfterItsQueueEmptied() throws Exception {
		MonitorDispatcher dispatcher = MonitorDispatcher.getInstance(RuntimeEnvironment.getApplication());
		dispatcher.registerMonitor(MonitorType.APPLICATIONS_CPU, -1, null); // no monitor is built for it
		CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
		// A PROC_STAT monitor with a 100 ms period must call back within 5 s.
		dispatcher.registerMonitor(MonitorType.PROC_STAT, 100, (monitor, info) -> first.countDown());
		assertTrue(first.await(5, TimeUnit.SECONDS));
		dispatcher.unregisterMonitor(MonitorType.PROC_STAT);
		// Gives the dispatcher up to 500 ms to wind down after its only monitor is unregistered;
		// the second registration must then get it running again.
		dispatcher.join(500);
		dispatcher.registerMonitor(MonitorType.PROC_STAT, 100, (monitor, info) -> second.countDown());
		assertTrue(second.await(5, TimeUnit.SECONDS));
		dispatcher.unregisterMonitor(MonitorType.PROC_STAT);
	}

	@Test
	public void applicationsMonitorReportsEachChangeUntilAccepted() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager manager = app.getSystemService(ActivityManager.class);
		shadowOf(manager).setProcesses(List.of(new RunningAppProcessInfo(app.getPackageName(), 1234, null)));
		List<Integer> reports = new ArrayList<>();
		// Run 1 sets the baseline, and run 2 reports the new app (1). The rejection makes run 3
		// report it again (1), and a new pid after acceptance reports once more (1). The last run,
		// after acceptance, reports nothing.
		ApplicationsMonitor monitor = new ApplicationsMonitor(app, -1, (m, changes) -> reports.add(changes.size()));
		monitor.executeMonitor(false); // baseline
		monitor.executeMonitor(false); // the app is new
		monitor.validateResult(false);
		monitor.executeMonitor(false); // rejected, so reported again
		monitor.validateResult(true);
		shadowOf(manager).setProcesses(List.of(new RunningAppProcessInfo(app.getPackageName(), 5678, null)));
		monitor.executeMonitor(false); // the app's process restarted
		monitor.validateResult(true);
		monitor.executeMonitor(false);
		assertEquals(List.of(1, 1, 1), reports);
	}

	@Test
	public void processesMonitorReportsAgainAfterARejectedChange() {
		Application app = RuntimeEnvironment.getApplication();
		RunningAppProcessInfo self = new RunningAppProcessInfo(app.getPackageName(), (int) ProcessHandle.current().pid(), null);
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(self));
		List<Integer> reports = new ArrayList<>();
		// The monitor watches this test's own process by name; a rejected report is repeated on
		// the next run, giving [1, 1].
		ProcessesMonitor monitor = new ProcessesMonitor(app, new HashSet<>(List.of(self.processName)),
				(m, changes) -> reports.add(changes.size()), -1);
		monitor.executeMonitor(false);
		monitor.validateResult(false);
		monitor.executeMonitor(false);
		assertEquals(List.of(1, 1), reports);
	}

	@Test
	public void enumeratorRecordParsesToItsIndex() throws Exception {
		// A little-endian record: type ordinal 3 for ENUMERATOR, payload length 4, then index 2,
		// 12 bytes in all.
		byte[] record = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(ParamType.ENUMERATOR.ordinal()).putInt(4).putInt(2).array();
		ScriptValue value = ScriptValue.parse(new DataInputStream(new ByteArrayInputStream(record)));
		assertEquals(ParamType.ENUMERATOR, value.getType());
		assertEquals(2, value.getValue());
	}

	@Test
	public void vcalendarRecordParsesToItsBytes() throws Exception {
		// Ordinal 4 for VCALENDAR, length 3, then three raw bytes, 11 bytes in all; the value
		// comes back as a byte[], not a String.
		byte[] record = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(ParamType.VCALENDAR.ordinal()).putInt(3).put("BEG".getBytes()).array();
		ScriptValue value = ScriptValue.parse(new DataInputStream(new ByteArrayInputStream(record)));
		assertEquals(ParamType.VCALENDAR, value.getType());
		assertEquals("BEG", new String((byte[]) value.getValue()));
	}
}
