// Stand-in for the application's own trb-version-setting.js, for trying the installer
