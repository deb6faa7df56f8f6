package seltato;

/**
 * The process manager of the login pages; passes their requests to the session.
 */
public class LoginController extends ProcessManager
  {
  /**
   * While not null, this overrides the stored SecSign ID for the assign page.
   */
  private String assignUserId;

  public LoginController(AuthAppBase application)
    {
    super(application);
    }

  /** The listener that gets the card events, null for none. */
  public void setSignUnitListener(SignUnitListener listener)
    {
    getSession().setSignUnitListener(listener);
    }

  /** Log in at the SecRouter, for the SecSign ID if one is given. */
  public boolean completeLogin(String secSignId)
    {
    return getSession().tryLogin(secSignId);
    }

  public void reportError(String message)
    {
    getSession().reportError(message);
    }

  /** The SecSign ID to assign if one was set, else the one used last. */
  public String getLastSecSignId()
    {
    // Setting assignUserId back to null falls back to the ID the session stored.
    return (null != assignUserId) ? assignUserId : getSession().loadSecSignId();
    }

  /** The SecSign ID the assign page starts with. */
  public void setAssignUserId(String userId)
    {
    assignUserId = userId;
    }
  }
