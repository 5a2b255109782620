/*
 * Sets the activity's two injectable fields from Dagger providers: injectMembers assigns both, and
 * the static helpers assign one field each. The constructor asserts non-null providers only when
 * assertions are enabled.
 */
package com.meltabex.mydaynewv.multilogin;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MultiplaLoginActivity_MembersInjector
    implements MembersInjector<MultiplaLoginActivity> {
  private final Provider<Long> mLogTimeProvider;

  private final Provider<MultipleLoginManager> managerProvider;

  public MultiplaLoginActivity_MembersInjector(
      Provider<Long> mLogTimeProvider, Provider<MultipleLoginManager> managerProvider) {
    assert mLogTimeProvider != null;
    this.mLogTimeProvider = mLogTimeProvider;
    assert managerProvider != null;
    this.managerProvider = managerProvider;
  }

  public static MembersInjector<MultiplaLoginActivity> create(
      Provider<Long> mLogTimeProvider, Provider<MultipleLoginManager> managerProvider) {
    return new MultiplaLoginActivity_MembersInjector(mLogTimeProvider, managerProvider);
  }

  @Override
  public void injectMembers(MultiplaLoginActivity instance) {
    // A null target fails fast with an exception instead of being ignored.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the provider anew, so the value depends on that provider's scope; the values
    // replace whatever the constructor set.
    instance.mLogTime = mLogTimeProvider.get();
    instance.manager = managerProvider.get();
  }

  public static void injectMLogTime(
      MultiplaLoginActivity instance, Provider<Long> mLogTimeProvider) {
    instance.mLogTime = mLogTimeProvider.get();
  }

  public static void injectManager(
      MultiplaLoginActivity instance, Provider<MultipleLoginManager> managerProvider) {
    instance.manager = managerProvider.get();
  }
}
