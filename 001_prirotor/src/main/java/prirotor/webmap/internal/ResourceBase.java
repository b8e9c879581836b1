/*
 * Named resource carrying a key prefix. close marks it closed under its monitor and calls doClose
 * at most once, outside that monitor.
 */
package prirotor.webmap.internal;

abstract public class ResourceBase
{
  final public String name;

  private boolean closed;

  final String prefix;

  ResourceBase(String name, String prefix)
  {
    this.name = name;
    this.prefix = prefix;
  }

  abstract public String describe();

  /**
   * Underscores in prefix and id become '-', so the '_' added between them is the only separator:
   * prefix "a_b" with id "c" gives "a-b_c".
   */
  public final String keyFor(String id)
  {
    return new StringBuffer().append(this.prefix.replace('_','-')).append('_').append(id.replace('_','-')).toString();//$NON-NLS-1$
  }

  /**
   * Derived classes may override this to report that the resource is not
   * usable.
   */
  public boolean isValid()
  {
    return true;
  }

  final public boolean isClosed()
  {
    synchronized (this) {
      return this.closed;
    }
  }

  final public void close()
  {
    synchronized (this) {
      if (this.closed)
        return;
      this.closed=true;
    }

    this.doClose();
  }

  abstract protected void doClose();
}
