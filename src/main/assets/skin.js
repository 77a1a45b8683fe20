// Built-in skins: each index.html sets POWER (its power parameter) and loads this; the app calls setConfig(json) once the page has loaded and showDeviceData(xml) with each reply of the device.
function query() {
  app.sendXmppPacket('0', '<GetParameterValues><ParameterNames><string>' + POWER + '</string></ParameterNames></GetParameterValues>');
}
function power(value) {
  app.sendXmppPacket('1', '<SetParameterValues><ParameterList><ParameterValueStruct><Name>' + POWER + '</Name><Value>' + value + '</Value></ParameterValueStruct></ParameterList></SetParameterValues>');
}
function setConfig(json) {
  var config = JSON.parse(json);
  app.setTitle('');
  document.getElementById('state').textContent = config.online == '1' ? 'Online' : 'Offline';
  query();
}
function showDeviceData(xml) {
  document.getElementById('state').textContent = xml;
}
