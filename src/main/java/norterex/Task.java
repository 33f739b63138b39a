package norterex;

interface Task {

  void run() throws RepositoryException;
}
