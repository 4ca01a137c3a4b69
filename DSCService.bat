@echo off
rem Starts the DSC service from this folder, the install folder. HotPlugListener runs this file
rem through cmd /C when the card is removed; start "" returns at once, so the new service outlives
rem the one that exits.
start "" javaw -jar "%~dp0dsc-service.jar"
