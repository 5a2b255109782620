// Stand-in for Firebase JobDispatcher: RetryStrategy. A job here recurs on its alarm, which is
// its retry, so the strategy carries nothing.
package com.firebase.jobdispatcher;

public class RetryStrategy {
}
