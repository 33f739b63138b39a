package norterex;

/**
 * Process listener passed to Agent cleanup commands.
 */
class AgentCleanupCallbacks
  implements AgentListener
{
  AgentCleanupCallbacks( AgentPendingDeletions owner )
  {
  }
}
