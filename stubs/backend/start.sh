# Stand-in for the game server: the default backend.start_command runs this in backend.path.
exec java StandInServer.java
