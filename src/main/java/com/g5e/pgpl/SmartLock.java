/*
 * Bridges the app's native code to the Play services credential store, so saved sign-in ids and
 * passwords can be read, saved and deleted. A single instance builds a client in its constructor
 * and starts connecting. Read, TrySave and TryDelete each issue an asynchronous request, and its
 * listener reports back through one of the native callbacks. When a read or save answers with
 * status code 6, the status is kept so ResolveRead or ResolveSave can launch an activity, whose
 * outcome returns through onActivityResult and is reported with the same callbacks. Init must run
 * before resolving, or that outcome never reaches this object.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import c.c.a.c.a.a.a;
import c.c.a.c.d.e;

import com.g5e.KDNativeContext;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.b_2;
import com.google.android.gms.auth.api.credentials.d_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.k;

import java.util.ArrayList;

public class SmartLock implements KDNativeContext.OnResultListener,
  f.b_2, f.c_2
{
  /**
   * Passed to status.T0 as the activity request code and matched again in onActivityResult and
   * ResolvingFailed to tell read from save.
   */
  private static final int REQUEST_READ_CREDENTIAL = 301;
  private static final int REQUEST_SAVE_CREDENTIAL = 300;

  /**
   * Codes passed to the native callbacks as their result argument.
   */
  public static final int RESULT_OK = 0;
  public static final int RESULT_FAILED = 1;
  public static final int RESULT_RESOLUTION_REQUIRED = 2;

  // Play services status code meaning the user has to resolve the request
  private static final int STATUS_RESOLUTION_REQUIRED = 6;

  private static SmartLock mInstance;

  /**
   * Set only after a resolution activity is launched and cleared in onActivityResult, so while
   * true, Read, TrySave and both Resolve calls return false.
   */
  private boolean mIsResolving;
  private f mGoogleApiClient;
  /**
   * Shared by read and save: set when a request answers with code 6, used by ResolveResult, and
   * cleared in onActivityResult.
   */
  private Status mStatusForResolve;
  private KDNativeContext mNativeContext;

  /**
   * The client is built only when e.q().i(...) returns 0; otherwise, or if any step throws,
   * mGoogleApiClient stays null and every public operation returns false.
   */
  public SmartLock(KDNativeContext context)
  {
    mIsResolving = false;
    mNativeContext = context;

    try
    {
      // 0: Google Play services available
      if( e.q().i(mNativeContext.getActivity()) == 0 )
      {
        d_2.a builder = new d_2.a();
        builder.c();
        d_2 options = builder.b();

        f.a apiBuilder = new f.a( mNativeContext.getActivity() );
    	  apiBuilder.c( this );
        apiBuilder.d( this );
        apiBuilder.b( a.e, options);
        mGoogleApiClient = apiBuilder.f();

        // start connecting
        mGoogleApiClient.f();
      }
      else
      {
    	  mGoogleApiClient = null;
      }
    }
    catch(Throwable e)
    {
  	  e.printStackTrace();
    }
  }

  /**
   * Not synchronized; later calls return the first instance and ignore their context argument.
   */
  public static SmartLock GetInstance(KDNativeContext context)
  {
    if( mInstance == null )
    {
      mInstance = new SmartLock(context);
    }

    return mInstance;
  }

  /**
   * Registers for activity results so a launched resolution can be reported; Shutdown undoes this.
   */
  public void Init()
  {
    mNativeContext.onResultListeners.add(this);
  }

  public void Shutdown()
  {
    mNativeContext.onResultListeners.remove(this);
  }

  public boolean TryConnect()
  {
    if( mGoogleApiClient == null )
    {
      return false;
    }

    if( mGoogleApiClient.d().T0() )
    {
      return true;
    }

    return false;
  }

  /**
   * True only means the request was issued; the outcome arrives later through CallbackRead.
   */
  public boolean Read()
  {
    if( mGoogleApiClient != null
      && mGoogleApiClient.r()
      && !mIsResolving )
    {
      RequestCredential();
      return true;
    }

    return false;
  }

  /**
   * Only meaningful after a read reported RESULT_RESOLUTION_REQUIRED, which left mStatusForResolve
   * set.
   */
  public boolean ResolveRead()
  {
    if( mGoogleApiClient != null
      && !mIsResolving
      && mStatusForResolve != null )
    {
      ResolveResult(REQUEST_READ_CREDENTIAL);
      return true;
    }

    return false;
  }

  /**
   * The credential carries id, password and the parsed image Uri; the outcome arrives through
   * CallbackSave.
   */
  public boolean TrySave(String id, String password, String imageURLStr)
  {
    if( mGoogleApiClient != null
      && mGoogleApiClient.r()
      && !mIsResolving )
    {
      Uri imageURL = Uri.parse(imageURLStr);

      Credential.a credBuilder = new Credential.a(id);
      credBuilder.b(password);
      credBuilder.c(imageURL);
      Credential credential = credBuilder.a();

      SaveCredential(credential);
      return true;
    }

    return false;
  }

  public boolean ResolveSave()
  {
    if( mGoogleApiClient != null
      && !mIsResolving
      && mStatusForResolve != null )
    {
      ResolveResult(REQUEST_SAVE_CREDENTIAL);
      return true;
    }

    return false;
  }

  /**
   * Unlike Read and TrySave this does not check mIsResolving; the outcome arrives through
   * CallbackDelete.
   */
  public boolean TryDelete(String id, String password)
  {
    if( mGoogleApiClient != null
      && mGoogleApiClient.r() )
    {
      Credential.a credBuilder = new Credential.a(id);
      credBuilder.b(password);
      Credential credential = credBuilder.a();

      DeleteCredential(credential);
      return true;
    }

    return false;
  }

  private void RequestCredential()
  {
    com.google.android.gms.auth.api.credentials.a.a_2 builder = new com.google.android.gms.auth.api.credentials.a.a_2();
    builder.b(true);
    a.g.c(mGoogleApiClient, builder.a()).f(
      new k<b_2>()
      {
        @Override
        public void onResult(b_2 credentialRequestResult)
        {
          int result = RESULT_OK;

          // Three outcomes: success hands over the credential, code 6 stores the status and
          // reports RESULT_RESOLUTION_REQUIRED with an empty array, anything else reports
          // RESULT_FAILED.
          Status status = credentialRequestResult.k0();
          if (status.S0())
          {
            Credential credential = credentialRequestResult.G();
            ProcessCredential(RESULT_OK, credential);
          }
          else
          {
            if (status.P0() == STATUS_RESOLUTION_REQUIRED)
            {
              mStatusForResolve = status;
              result = RESULT_RESOLUTION_REQUIRED;
            }
            else
            {
              result = RESULT_FAILED;
            }

            ProcessCredential(result, null);
          }
        }
      }
    );
  }

  /**
   * The native side receives a flat key/value array: a credential gives ["key", T0(), "value",
   * V0()], four entries, while null gives an empty array.
   */
  private void ProcessCredential(int result, Credential credential)
  {
    ArrayList<String> argv = new ArrayList<String>();

    if( credential != null )
    {
      argv.add("key");
      argv.add(credential.T0());
      argv.add("value");
      argv.add(credential.V0());
    }

    String[] buf = argv.toArray(new String[argv.size()]);
    CallbackRead(result, buf);
  }

  private void SaveCredential(Credential credential)
  {
    a.g.a(mGoogleApiClient, credential).f(
      new k<Status>()
      {
        @Override
        public void onResult(Status status)
        {
          if (status.S0())
          {
            CallbackSave(RESULT_OK);
          }
          else if (status.P0() == STATUS_RESOLUTION_REQUIRED)
          {
            mStatusForResolve = status;
            CallbackSave(RESULT_RESOLUTION_REQUIRED);
          }
          else
          {
            CallbackSave(RESULT_FAILED);
          }
        }
      }
    );
  }

  private void DeleteCredential(Credential credential)
  {
    a.g.b(mGoogleApiClient, credential).f(
      new k<Status>()
      {
        @Override
        public void onResult(Status status)
        {
          if (status.S0())
          {
            CallbackDelete(RESULT_OK);
          }
          else
          {
            CallbackDelete(RESULT_FAILED);
          }
        }
      }
    );
  }

  /**
   * mIsResolving is set only after T0 launches without throwing; every other path reports failure
   * through the callback matching requestCode.
   */
  private void ResolveResult(int requestCode)
  {
    Status status = mStatusForResolve;

    if (status == null)
    {
      ResolvingFailed(requestCode);
      return;
    }

    if(status.R0())
    {
      try
      {
        Activity activity = mNativeContext.getActivity();
        status.T0(activity, requestCode);
        mIsResolving = true;
      }
      catch (IntentSender.SendIntentException e)
      {
        ResolvingFailed(requestCode);
      }
    }
    else
    {
      ResolvingFailed(requestCode);
    }
  }

  /**
   * Request codes other than the two known ones report nothing.
   */
  private void ResolvingFailed(int requestCode)
  {
    if( requestCode == REQUEST_SAVE_CREDENTIAL )
    {
      CallbackSave(RESULT_FAILED);
    }
    else if( requestCode == REQUEST_READ_CREDENTIAL )
    {
      ProcessCredential(RESULT_FAILED, null);
    }
  }

  @Override
  public void onConnected(Bundle bundle)
  {
    System.out.println("[pgpl] SmartLock connected");
  }

  @Override
  public void onConnectionSuspended(int cause)
  {
    System.out.println("[pgpl] SmartLock connection suspended. Cause " + cause);
  }

  @Override
  public void onConnectionFailed(c.c.a.c.d.b_2 connectionResult)
  {
    System.out.println("[pgpl] SmartLock connection failed. Connection ResultCode " + connectionResult);
  }

  /**
   * Implemented by native code; invoked from the request listeners, the resolution paths and
   * onActivityResult.
   */
  public native void CallbackSave(int result);
  public native void CallbackRead(int result, String[] data);
  public native void CallbackDelete(int result);

  /**
   * Receives every result registered listeners get; a read result of Activity.RESULT_OK takes the
   * credential from the intent, any other result code reports RESULT_FAILED.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if( requestCode == REQUEST_READ_CREDENTIAL )
    {
      if( resultCode == Activity.RESULT_OK )
      {
        Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
        ProcessCredential(RESULT_OK, credential);
      }
      else
      {
        ProcessCredential(RESULT_FAILED, null);
      }
    }
    else if( requestCode == REQUEST_SAVE_CREDENTIAL )
    {
      if( resultCode == Activity.RESULT_OK )
      {
        CallbackSave(RESULT_OK);
      }
      else
      {
        CallbackSave(RESULT_FAILED);
      }
    }

    // Runs for every request code, even unrelated ones, so a stored status is dropped and new
    // requests are allowed again.
    mStatusForResolve = null;
    mIsResolving = false;
  }
}
