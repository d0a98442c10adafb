package com.mirovo.getset;

public class UserListGetSet {
}
