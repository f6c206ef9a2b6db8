/*
 * The periodic job that Zone.setup schedules inside the profile (id 1, every 15 minutes). Each run
 * is one profile cycle off the main thread: needSync decides, sync does the full work.
 */
package org.pelbevo.reycheck;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class ZoneJob extends JobService {

  @Override public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      try {
        if (Zone.needSync(this)) Zone.sync(this, false);
      } catch (Exception e) {
        Report.send(this, "ZoneJob", e);
      }
      jobFinished(params, false);
    }).start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    return false;
  }
}
