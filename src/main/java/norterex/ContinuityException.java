/*
 * A ConsistencyException that always carries the code assertContinuous.2 with the given message.
 */
package norterex;

class ContinuityException extends ConsistencyException
  {
    public ContinuityException( String message )
      {
        super( "assertContinuous.2", message );
      }
  }
