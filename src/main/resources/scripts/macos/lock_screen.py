# Locks the screen at once through the login framework of macOS.
from ctypes import CDLL

login = CDLL("/System/Library/PrivateFrameworks/login.framework/Versions/Current/login")
login.SACLockScreenImmediate()
