package seltato;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * Is the parent class of all GUI panels, containing some base functions.
 */

public abstract class BasePanel extends JPanel
  {
  /** Previous panel to return to */
  private BasePanel parent;

  /** Index of this panel */
  private int index = -1;

  private ProcessManager processManager;

  private String panelName;

  /**
   * Construct a panel.
   */
  public BasePanel()
    {
    super();
    setLayout(null);
    }

  /**
   * Get the top frame of the window hierarchy this panel
   * is contained in.
   */
  public Window getWindow()
    {
    return getProcessManager().getWindow();
    }

  /**
   * Get the panel with the given name from the process manager.
   */
  public BasePanel getPage(String name)
    {
    return getProcessManager().getPage(name);
    }

  /**
   * Get previous page.
   */
  public BasePanel getPreviousPage()
    {
    return parent;
    }

  /**
   * Set previous page to return back to.
   * @param name Name of a page to set or null.
   */
  public void setPreviousPage(String name)
    {
    // A null name clears the previous page; otherwise the page is looked up by name and may itself
    // be null.
    if(null != name)
      parent = getPage(name);
    else
      parent = null;
    }

  public void showPage(String name)
    {
    getProcessManager().showPage(name);
    }

  /**
   * Show a dialog.
   */
  public void showDialog(String image, String message, String buttons)
    {
    getProcessManager().showDialog(image, message, buttons);
    }

  public void onShow()
    {
    }

  public void onHide()
    {
    }
  
  public int getIndex()
    {
    return index;
    }

  /**
   * Set the position of this panel.
   */
  public void setIndex(int position)
    {
    index = position;
    }

  /**
   * Inform the page that its page index was changed.
   */
  public void onIndexChanged(int index)
    {
    }

  public void setProcessManager(ProcessManager processManager)
    {
    this.processManager = processManager;
    }

  public ProcessManager getProcessManager()
    {
    // A missing process manager is logged as fatal, but null is still returned, so the caller
    // fails on its next use.
    if(null == processManager)
      Log.fatal("ProcMgr not initialized");

    return processManager;
    }

  public void setPanelName(String name)
    {
    panelName = name;
    }

  public String getPanelName()
    {
    return panelName;
    }

  }
