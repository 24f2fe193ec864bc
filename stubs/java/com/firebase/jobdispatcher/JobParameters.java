// Replacement for Firebase JobDispatcher's JobParameters: the job handed to JobService (its details are never read).
package com.firebase.jobdispatcher;

public interface JobParameters {
}
