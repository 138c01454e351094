// Stand-in for the application's own globals.js, for trying the installer
